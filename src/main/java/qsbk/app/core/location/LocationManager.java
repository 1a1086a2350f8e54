/*
 * Singleton that wraps a LocationClient and delivers one location result to every waiting
 * callback. getLocation builds and starts the client through init on first use, queues the
 * callback, asks for a fix and arms a 15-second timeout. Whichever comes first, the client's
 * listener or the timer posting through the handler, drains the queue in notifyCallbacks. Each
 * callback is removed as it is notified, so a later result or timeout does not reach it again.
 * stop drops the client, and the next getLocation rebuilds it.
 */
package qsbk.app.core.location;

import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DebugLogger;
import qsbk.app.core.utils.Logger;

public class LocationManager implements ILocationManager
{
    private LocationManager()
    {
	}

	private static LocationManager _instance = null;

	public static synchronized LocationManager instance()
	{
		if (_instance == null)
		{
			_instance = new LocationManager();
		}

		return _instance;
	}

    private LocationClient mLocationClient = null;

    private List<LocationCallback> callbackArrays = new ArrayList<>();

    TimerTask requestLocationTimeoutTask = null;
    /**
     * One timer serves every request; only the latest timeout task is tracked, so it can be
     * cancelled.
     */
    Timer requestTimeoutTimer = new Timer();

    /**
     * Created inside the constructor, so it posts to the Looper of the thread that first calls
     * instance(); timeout callbacks run there.
     */
    private Handler mHandler = new Handler();

    private void init()
	{
		// Stopping the old client before replacing it keeps reinit from leaving two clients
		// running.
		if (mLocationClient != null)
		{
			mLocationClient.stop();
		}

		mLocationClient = new LocationClient(CoreManager.getInstance()
                .getAppContext());
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");
		option.setIsNeedAddress(true);
		option.setProdName(CoreManager.getInstance().getAppContext()
				.getPackageName());
		option.setCoorType("gcj02");
		option.setTimeOut(10);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new b_2() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				notifyCallbacks(location);
			}
		});
		mLocationClient.start();
	}

	private synchronized void notifyCallbacks(BDLocation location)
	{
		LocationCallback callback;
		// Iterating from the end while removing keeps the indices valid. Callbacks are notified
		// newest first, and the list ends empty.
		for (int i = callbackArrays.size() - 1; i >= 0; i--)
		{
			callback = callbackArrays.remove(i);
			if(location != null){
				DebugLogger.getInstance().debug(LocationManager.class.getSimpleName(), "onLocation",
						location.getLocType() + ", " + location.getLatitude() + ", " + location.getLongitude() + ", " +
						location.getDistrict() +", " + location.getCity());
				callback.onLocation(location.getLocType(),
						location.getLatitude(), location.getLongitude(),
						location.getProvince(),
						location.getDistrict(), location.getCity());
			}else{
				DebugLogger.getInstance().debug(LocationManager.class.getSimpleName(), "onLocation", " failed.");
				// A null location, which the timeout sends, is reported as type -1 with zero
				// coordinates and null place names.
				callback.onLocation(-1,
						0, 0,
						null,
						null, null);
			}
		}
	}

	private synchronized int requestLocation()
	{
        requestLocationTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallbacks(null);
                    }
                });
            }
        };
        Logger.d("location started:" + mLocationClient.isStarted());
		int result = mLocationClient.requestLocation();
		// The delay is 15*1000 = 15000 ms. If a real result arrives first, the queue is already
		// empty when the timeout fires.
		requestTimeoutTimer.schedule(requestLocationTimeoutTask, 15*1000);
		return result;
	}

	@Override
	public synchronized int getLocation(LocationCallback callback)
	{
		if(mLocationClient == null){
			init();
		}
		// Cancelling the previous timeout restarts the 15-second window for all queued callbacks,
		// including ones added earlier.
		if(requestLocationTimeoutTask != null){
			requestLocationTimeoutTask.cancel();
		}
		// The contains check stops the same callback from being queued twice, which would make it
		// fire twice for one result.
		if(callback != null && !callbackArrays.contains(callback))
		    callbackArrays.add(callback);

		return requestLocation();
	}
	
	
	@Override
	public void reinit() {
		init();
	}

	

	@Override
	public boolean remove(LocationCallback callback) {
		// This takes the same lock as the synchronized methods, so a removal cannot interleave
		// with notifyCallbacks draining the list.
		synchronized (this) {
			return callbackArrays.remove(callback);
		}
	}

	@Override
	public void stop()
	{
		try
		{
			if (mLocationClient != null)
			{
				mLocationClient.stop();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The field is cleared in finally, so even when stop throws, the next getLocation
			// calls init and builds a fresh client.
			mLocationClient = null;
		}
	}
}
