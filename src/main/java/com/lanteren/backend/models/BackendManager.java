package com.lanteren.backend.models;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lanteren.application.Base;
import com.lanteren.backend.api.BackendApiClient;
import com.lanteren.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The manager to handle all the requests to backend
 */
public class BackendManager {

    /**
     * Default timeout period in seconds
     */
    private static final int DEFAULT_TIMEOUT = 10;

    /**
     * Lazily initialized static self instance
     */
    private static BackendManager instance = null;

    /**
     * The array of requests
     */
    protected ArrayList<ARequest> requests = new ArrayList<ARequest>();

    /**
     * The active state
     */
    private boolean active = false;

    /**
     * The timeout period in seconds of the execution of each of the backend requests
     */
    private int timeout = DEFAULT_TIMEOUT;

    /**
     * Whether there is an request running at the moment
     */
    private boolean isRunning = false;

    /**
     * The handler used for timing
     */
    public Handler handler = new Handler();

    /**
     * Setup the private constructor
     */
    private BackendManager() {
        // Starts the polling loop at once; while the manager is inactive, the loop only
        // reschedules itself every timeout seconds.
        execute();
    }

    /**
     * Synchronized get the self instance
     */
    public static synchronized BackendManager getInstance() {
        // Synchronized, so concurrent first calls still create a single manager and a single
        // polling loop.
        if(BackendManager.instance == null) {
            BackendManager.instance = new BackendManager();
        }
        return BackendManager.instance;
    }

    /**
     * Add backend request to the list
     */
    public static void addRequest(ARequest request) {
        BackendManager.getInstance().requests.add(request);
    }

    /**
     * Add multiple backend requests to the list
     */
    public static void addRequests(ARequest []requests) {
        for(ARequest request : requests) {
            BackendManager.addRequest(request);
        }
    }

    /**
     * Set the list of requests
     */
    public static void setRequests(ArrayList<ARequest> requests) {
        // Stores the given list itself, so later addRequest calls add to the caller's list.
        BackendManager.getInstance().requests = requests;
    }

    /**
     * Remove backend requests from the list
     */
    public static void removeRequests(ARequest []requests) {
        for(ARequest request : requests) {
            BackendManager.removeRequest(request);
        }
    }

    /**
     * Remove backend request from the list
     */
    public static void removeRequest(ARequest request) {
        BackendManager.getInstance().requests.remove(request);
    }

    /**
     * The response handler
     */
    public void handleResponse(Map<String, Object> response) {
        // Each request gets only the entry stored under its own name, and requests that share a
        // name all get the same entry.
        for(ARequest request : this.requests) {
            if(response.containsKey(request.getName())) {
                request.handler((Map<String, Object>) response.get(request.getName()));
            }
        }
    }

    /**
     * Start the manager
     */
    public void start() {
        // Only sets the flag, so the first query goes out at the next scheduled tick, up to
        // timeout seconds later.
        this.active = true;
    }

    /**
     * Stop the manager
     */
    public void stop() {
        Log.d("BackendManager", "Stopping backend");
        this.active = false;
    }

    /**
     * Set the timeout period
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        // While a query is in flight, the new period applies when it finishes. Otherwise the
        // pending tick is cancelled and a run starts now.
        if(!this.isRunning) {
            this.handler.removeCallbacks(this.runnable);
            this.execute();
        }
    }

    /**
     * Reset the timeout
     */
    public void resetTimeout() {
        this.timeout = BackendManager.DEFAULT_TIMEOUT;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            BackendManager.this.execute();
        }
    };

    /**
     * The recursive method to reexecute the execution over period of time
     */
    private void execute() {
        if(!this.active) {
            // Converts seconds to milliseconds: the default 10 gives 10000 ms.
            handler.postDelayed(this.runnable, this.timeout * 1000);
            return;
        }

        Map<String, Object> query = new HashMap<String, Object>();

        for(ARequest request : this.requests) {
            // Requests with equal names overwrite each other here, and only the last one's data is
            // sent.
            query.put(request.getName(), request.getData());
        }

        this.isRunning = true;

        BackendApiClient.getInstance().backend(query, new BackendResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                try {
                    // Exceptions from request handlers are reported instead of escaping into the
                    // client callback.
                    BackendManager.this.handleResponse(response);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                Log.e("Heartbeat show", TextUtils.join(", ", errors));
            }

            @Override
            public void onFinish() {
                // Clears the running flag before the next tick is scheduled, so setTimeout can
                // restart the loop.
                BackendManager.this.isRunning = false;
                BackendManager.this.handler.postDelayed(BackendManager.this.runnable, BackendManager.this.timeout * 1000);
                super.onFinish();
            }
        });


    }

}
