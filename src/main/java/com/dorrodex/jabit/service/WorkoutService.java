/*
 * Runs workout playback behind a bound AIDL interface and relays its events to nearby wearables.
 * On creation the service starts a handler thread for the player and connects a Wearable API
 * client; once connected, it tracks which nodes advertise the "jabit_client" capability and stores
 * their ids. Each change in nodes goes through onNodesChanged, which starts the sender thread the
 * first time nodes exist and then refreshes the player state or announces that no workout is
 * running. queueIntent and sendMessage put parcels or path/text pairs on a bounded queue, and the
 * sender thread drains it, sending each item to every current node.
 */
package com.dorrodex.jabit.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;
import android.util.Pair;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class WorkoutService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, CapabilityApi.CapabilityListener {

	/**
	 * Null or empty means no reachable wearable, and while that holds, events are discarded rather
	 * than kept.
	 */
	private List<String> nodeIds = null;
	/**
	 * Created once, the first time nodes appear, and never replaced; it holds at most 100 pending
	 * events.
	 */
	private BlockingQueue<Object> eventQueue;
	private EventSenderThread senderThread;
	private GoogleApiClient apiClient;
	private WorkoutPlayer controller;
	private HandlerThread handlerThread;
	private Handler handler;

	/**
	 * Each call checks controller because it is null until a workout is set, and null again after
	 * stop.
	 */
	private final IWorkoutService.Stub binder = new IWorkoutService.Stub()
	{

		@Override
		public void seekToIntervalFraction(float fraction)
		{
			if (controller != null)
			{
				controller.seekToFraction(fraction);
			}
		}

		@Override
		public void skip()
		{
			if (controller != null)
			{
				controller.skipInterval();
			}
		}

		@Override
		public void update()
		{
			if (controller != null)
			{
				controller.restoreState();
			}
		}

		@Override
		public void endSeek()
		{
			if (controller != null)
			{
				controller.resumeAudio();
			}
		}

		@Override
		public boolean hasBeenStarted()
		{
			return (controller != null && controller.isWorkoutStarted());
		}

		@Override
		public String getWorkout()
		{
			if (controller != null && controller.getWorkout() != null)
			{
				return controller.getWorkout().getId();
			}

			return null;
		}

		@Override
		public boolean isRunning()
		{
			return (controller != null && controller.isRunning());
		}

		@Override
		public void back()
		{
			if (controller != null)
			{
				controller.previousInterval();
			}
		}

		@Override
		public void pause()
		{
			if (controller != null)
			{
				controller.pauseWorkout();
			}
		}

		@Override
		public void play()
		{
			if (controller != null)
			{
				// stopWorkoutService may have disconnected the client. Reconnecting runs
				// onConnected again, which re-registers the listener and reloads the node list.
				if(apiClient != null && !apiClient.isConnected())
					apiClient.connect();
				
				controller.startWorkout();
			}
		}

		@Override
		public void setWorkout(IWorkout workout)
		{
			// Any current player is stopped before it is replaced, and passing null only unloads
			// it.
			stop();

			if (workout != null)
			{
				controller = new WorkoutPlayer(WorkoutService.this, workout.getWorkout(), WorkoutService.this, handler);
				controller.postWorkoutLoaded();
			}
		}

		@Override
		public void stop()
		{
			if (controller != null)
			{
				controller.stopWorkout();
				// Clearing the field turns later binder calls into no-ops until a new workout is
				// set.
				controller = null;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The handler thread's looper gives the player a background thread, which onDestroy quits.
		handlerThread = new HandlerThread("ServiceHandlerThread");
		handlerThread.start();

		Looper looper = handlerThread.getLooper();
		handler = new Handler(looper);

		apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		apiClient.connect();
	}

	private void onNodesChanged()
	{
		// The sender thread starts only once. If all nodes later vanish, it keeps waiting while
		// queueIntent and sendMessage clear the queue.
		if (nodeIds != null && nodeIds.size() > 0 && eventQueue == null)
		{
			eventQueue = new ArrayBlockingQueue<Object>(100);
			senderThread = new EventSenderThread(eventQueue);
			senderThread.start();
		}

		if (controller != null)
		{
			controller.restoreState();
		}
		else
		{
			// With no player loaded, nodes receive a "workout_aborted" event, and that event is
			// dropped when there are no nodes.
			queueIntent(new Intent("workout_aborted"));
		}
	}

	/**
	 * Drops the player reference and disconnects the client; play reconnects the client later.
	 */
	public void stopWorkoutService()
	{
		controller = null;

		if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()))
		{
			apiClient.disconnect();
		}
	}

	public void queueIntent(Intent intent)
	{
		if (nodeIds != null && nodeIds.size() > 0)
		{
			// The parcel holds the action string and then the extras bundle, in that order.
			Parcel parcel = Parcel.obtain();
			parcel.writeString(intent.getAction());
			parcel.writeBundle(intent.getExtras());
			parcel.setDataPosition(0); //reset pos
			// offer never blocks. When 100 events are already pending, the new one is dropped and
			// its parcel is returned to the pool.
			if (!eventQueue.offer(parcel))
			{
				parcel.recycle();
			}
		}
		else
		{
			if (eventQueue != null && !eventQueue.isEmpty())
			{
				eventQueue.clear();
			}
		}
	}

	public void sendMessage(String path, String message)
	{
		if (nodeIds != null && nodeIds.size() > 0)
		{
			// A full queue silently drops the message here, and there is nothing to recycle.
			eventQueue.offer(new Pair(path, message));
		}
		else
		{
			if (eventQueue != null && !eventQueue.isEmpty())
			{
				eventQueue.clear();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		Wearable.CapabilityApi.addCapabilityListener(apiClient, this, "jabit_client");

		//find reachable nodes
		PendingResult<CapabilityApi.GetCapabilityResult> pendingResult = Wearable.CapabilityApi.getCapability(apiClient, "jabit_client", 1);
		pendingResult.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
			@Override
			public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult)
			{
				List<String> nodes = null;

				// A missing capability or node set leaves nodeIds null, which the rest of the
				// service treats as no nodes.
				if (getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null)
				{
					nodes = new ArrayList<String>();

					for (Node node : getCapabilityResult.getCapability().getNodes())
					{
						nodes.add(node.getId());
					}
				}

				nodeIds = nodes;

				onNodesChanged();
			}
		});
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Wearable.CapabilityApi.removeListener(apiClient, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
	}

	@Override
	public void onCapabilityChanged(CapabilityInfo capabilityInfo)
	{
		// An empty node set gives an empty list, which behaves like null: events are discarded.
		if (capabilityInfo.getNodes() != null)
		{
			List<String> nodes = new ArrayList<String>();
			for (Node node : capabilityInfo.getNodes())
			{
				nodes.add(node.getId());
			}

			nodeIds = nodes;
		}
		else
		{
			nodeIds = null;
		}

		onNodesChanged();
	}

	@Override
	public void onDestroy()
	{
		if (handlerThread != null)
		{
			// Quitting the looper discards any messages the player has posted but that have not
			// run yet.
			handlerThread.quit();
			handlerThread = null;
		}
		if (senderThread != null)
		{
			// The interrupt ends a waiting take(), which stops the sender loop.
			senderThread.interrupt();
		}
		if (apiClient != null && apiClient.isConnected())
		{
			Wearable.CapabilityApi.removeListener(apiClient, this);
		}
		stopWorkoutService();

		super.onDestroy();
	}

	private class EventSenderThread extends Thread {

		private final BlockingQueue<Object> queue;

		EventSenderThread(final BlockingQueue<Object> queue) {
			this.queue = queue;
		}

		void dispatchEvent(final Object data) {

			if (data instanceof Parcel)
			{
				// The bytes are taken first because the parcel must not be touched after recycle.
				final byte[] rawData = ((Parcel) data).marshall();
				((Parcel) data).recycle();

				// nodeIds is read at send time, so events go to the nodes known now rather than
				// when they were queued, and send results are ignored.
				for (final String nodeId : nodeIds)
				{
					Wearable.MessageApi.sendMessage(apiClient, nodeId, "/workout_event/", rawData)
					.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
						@Override
						public void onResult(final MessageApi.SendMessageResult result)
						{
						}
					});
				}
			}
			else if (data instanceof Pair)
			{
				final Pair p = ((Pair) data);
				final String path = (String) p.first;
				final byte[] rawData = StringUtils.getBytesUtf8((String) p.second);

				for (final String nodeId : nodeIds)
				{
					Wearable.MessageApi.sendMessage(apiClient, nodeId, path, rawData)
					.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
						@Override
						public void onResult(final MessageApi.SendMessageResult result)
						{
						}
					});
				}
			}
		}

		@Override
		public void run() {

			while (!isInterrupted())
			{
				try
				{
					// take() blocks until an event arrives; an interrupt ends the thread. Any other
					// exception is logged and the loop continues.
					final Object event = queue.take();
					dispatchEvent(event);
				}
				catch (final InterruptedException e)
				{
					return;
				}
				catch (final Exception e)
				{
					Log.e("WorkoutService", "Sending a workout event failed", e);
				}
			}
		}
	}

}
