// Stand-in for Play services' GoogleApiClient: there is no Play services process to reach, so a
// connect succeeds at once. onConnected is posted to the main thread, as Play services does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile boolean connecting;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() before this ran cancels the connect.
                if (connecting) {
                    connecting = false;
                    connected = true;
                    notifyConnected();
                }
            }
        });
    }

    /**
     * The connection happens at once on the calling thread, onConnected runs there, and the
     * timeout is ignored; the real client waits for Play services up to the timeout and refuses to
     * run on the main thread.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (!connected) {
            connecting = false;
            connected = true;
            notifyConnected();
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    private void notifyConnected() {
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // A stand-in connect never fails.
            return this;
        }

        /**
         * There is no check that an API was added; the real build() throws
         * IllegalArgumentException without one.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }
}
