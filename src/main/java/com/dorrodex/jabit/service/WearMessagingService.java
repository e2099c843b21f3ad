/*
 * Answers messages from a paired wearable, choosing the action by the message path. A
 * "/workout_list" request connects a new Wearable API client, copies every stored workout into a
 * JSON array of string rows and sends that array back to the node that asked. "/load_workout/"
 * followed by an id, and each playback-control path, is forwarded to the app's bound workout
 * service, and the request is silently dropped when that service is null. "/open_workout_list"
 * opens the splash screen or the main screen, depending on whether the app reports that it is
 * ready.
 */
package com.dorrodex.jabit.service;

import android.content.Intent;
import android.os.RemoteException;
import android.support.v7.util.SortedList;
import android.util.Log;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.MainActivity;
import com.dorrodex.jabit.SplashActivity;
import com.dorrodex.jabitcommon.models.Workout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WearMessagingService extends WearableListenerService {

	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	{
		super.onMessageReceived(messageEvent);

		if (messageEvent.getPath().equalsIgnoreCase("/workout_list"))
		{
			// A new client is built for each request and blocks this thread for up to 30 seconds
			// while it connects. It must be disconnected on every path, which the failure branch
			// and the send callback both do.
			final GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();

			ConnectionResult connectionResult = client.blockingConnect(30, TimeUnit.SECONDS);
			if (!connectionResult.isSuccess())
			{
				Log.e("WearMessagingService", "Failed to connect to GoogleApiClient.");
				client.disconnect();
				return;
			}

			ArrayList<String[]> workouts = new ArrayList<String[]>();

			// Each workout becomes a three-string row in the fixed order id, name, description.
			// The reader on the other side depends on that order.
			// The rows are read under the store's lock, as its worker takes a rewritten workout out
			// and back in while holding it.
			SortedList<Workout> savedWorkouts = App.getInstance().getWorkoutStore().getWorkouts();

			synchronized (App.getInstance().getWorkoutStore())
			{
				// Rows are copied by index into plain arrays, so the JSON below is built after the
				// lock is released.
				for (int i = 0 ; i < savedWorkouts.size() ; i++)
				{
					Workout w = savedWorkouts.get(i);
					String[] details = new String[3];
					details[0] = w.getId();
					details[1] = w.getName();
					details[2] = w.getDescription();
					workouts.add(details);
				}
			}

			// For two workouts this yields [["id1","name1","desc1"],["id2","name2","desc2"]], and
			// an empty store sends [].
			byte[] data = new GsonBuilder().create().toJson(workouts).getBytes(Charset.forName("UTF-8"));

			// The reply reuses the "/workout_list" path. The callback logs the outcome, never
			// retries, and disconnects the client.
			Wearable.MessageApi.sendMessage(client, messageEvent.getSourceNodeId(), "/workout_list", data)
			.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
				@Override
				public void onResult(MessageApi.SendMessageResult sendMessageResult)
				{
					Log.d("WearMessagingService", "Send success: " + (sendMessageResult.getStatus().isSuccess() ? "YES" : "NO"));
					client.disconnect();
				}
			});
		}
		else if (messageEvent.getPath().startsWith("/load_workout/"))
		{
			// The id is everything after the prefix, so "/load_workout/42" looks up "42".
			String workoutId = messageEvent.getPath().substring("/load_workout/".length());

			Workout workout = App.getInstance().getWorkoutStore().findById(workoutId);
			
			// An unknown id or an unbound workout service ends the request, and the wearable gets
			// no reply.
			if(workout == null || App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				// A RemoteException from the remote call is only printed, and the wearable is not
				// told of the failure.
				App.getInstance().getWorkoutService().setWorkout(new IWorkout(workout));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if (messageEvent.getPath().startsWith("/play_workout"))
		{
			// Control paths are matched by prefix, so any path that begins with "/play_workout"
			// also triggers play.
			if(App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				App.getInstance().getWorkoutService().play();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if (messageEvent.getPath().startsWith("/pause_workout"))
		{
			if(App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				App.getInstance().getWorkoutService().pause();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if (messageEvent.getPath().startsWith("/workout_next"))
		{
			if(App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				App.getInstance().getWorkoutService().skip();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if (messageEvent.getPath().startsWith("/workout_prev"))
		{
			if(App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				App.getInstance().getWorkoutService().back();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if (messageEvent.getPath().startsWith("/workout_abort"))
		{
			if(App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				App.getInstance().getWorkoutService().stop();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if (messageEvent.getPath().startsWith("/workout_update"))
		{
			if(App.getInstance().getWorkoutService() == null)
				return;
			
			try
			{
				App.getInstance().getWorkoutService().update();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else if(messageEvent.getPath().startsWith("/open_workout_list"))
		{
			Intent openMainUI;

			// Before the app is ready, the splash screen opens with no extra, so the request for
			// the workout list is not passed on. Once the app is ready, the main screen gets the
			// "open_workout_list" extra.
			if (!App.getInstance().isReady())
			{
				openMainUI = new Intent(this, SplashActivity.class);
				// NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP
				// together with CLEAR_TOP reuses a running instance instead of stacking a new one.
				openMainUI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openMainUI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				openMainUI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			else
			{
				openMainUI = new Intent(this, MainActivity.class);
				openMainUI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openMainUI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				openMainUI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openMainUI.putExtra("open_workout_list", true);
			}

			startActivity(openMainUI);
		}
	}
}
