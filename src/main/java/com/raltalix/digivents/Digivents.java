/*
 * Sets up app-wide state when the process starts: a crash reporter, config and application data, a
 * one-time reset after an app-version change, the current event and push registration, domain
 * services, the image loader and a lifecycle observer. onCreate runs these in a fixed order.
 * ConfigConstants and ApplicationData_V2 must exist before anything writes into them, and the
 * preferences helper must exist before initPushProvider reads its field. Preferences and
 * DatabaseHelper are created lazily, each under its own lock object, and shared by every caller.
 * The public methods near the end return defaults (-1, null, "" or false) for hooks a subclass can
 * override.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.multidex.MultiDexApplication;

import com.goapp.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.goapp.pushnotifications.dto.PushParams;
import com.goapp.pushnotifications.providers.OneSignalProvider;
import com.goapp.pushnotifications.providers.PushProvider;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.receivers.PushOpened;
import com.raltalix.digivents.application.receivers.PushReceived;
import com.raltalix.digivents.application.services.BackgroundService;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.services.DomainServiceFactory;
import com.raltalix.digivents.domain.services.IDomainService;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.repositories.EventoRepository;
import com.raltalix.digivents.ui.components.StatsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Digivents extends MultiDexApplication {
	private ConfigConstants configConstants;
	private ApplicationData_V2 applicationData;
	private DomainServiceFactory domainServiceFactory;

	private final Object dbHelperLocker = new Object();
	private DatabaseHelper databaseHelper;

	private final Object prefHelperLocker = new Object();
	private Preferences preferencesHelper;

	private BackgroundService.Watcher backgroundWatcher;

	/**
	 * Public flag set to true at startup and on every process stop; no code in this class sets it
	 * back to false.
	 */
	public boolean goneInBackground;

	private PushProvider pushProvider;

	@Override
	public void onCreate() {
		super.onCreate();



		goneInBackground = true;

		// Installed before the rest of the setup so that failures later in onCreate are also
		// reported.
		initUncaughtExceptionHandler();
		// Both objects are created before customizeEventParameters and initAppGeneral, which write
		// into them.
		this.configConstants = new ConfigConstants(this);
		this.applicationData = new ApplicationData_V2(this);

		this.customizeEventParameters();

		initAppGeneral();

		// The stored version defaults to 0 and the base getCurrentAppVersion returns -1, so in the
		// base class this reset never runs. With a current version of 5, a stored value of 0
		// triggers a reset and then 5 is stored, so the next start finds 5 < 5 false and does not
		// reset again.
		if (this.getPrefHelper().currentAppVersion() < getCurrentAppVersion()) {
			if (this.getConfigConstants().EVENTO_SINGOLO) {
				OptionsActivity.caseLogout(this, false, false);
			} else
				OptionsActivity.cambiaEvento(this, true, false);

			this.getPrefHelper().currentAppVersion(getCurrentAppVersion());
		}

		this.initEventParams();

		this.initDomainServiceFactory();

		this.initNostraImageLoader();

		// init the observer
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
	}

	private void initAppGeneral() {
		// The device id is built here so that initPushProvider can later read it through
		// Utility.getDeviceId.
		Utility.buildDeviceId(this);

		this.getApplicationData().FILES_DIR = getFilesDir().toString();
		// Locale language is upper-cased, e.g. "it" becomes "IT", and later passed to the push
		// parameters.
		this.getApplicationData().LINGUA = Locale.getDefault().getLanguage().toUpperCase();
		this.getApplicationData().APP_FULL_VERSION = Utility.getAppFullVersion(this);
	}

	private void initUncaughtExceptionHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				// The report carries the root cause's trace, an empty message and the crash time.
				Throwable cause = Utility.getCauseFromThrowable(throwable);
				String stackTrace =  DigiventsLogUtils.traceError(Digivents.this, cause);

				final LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
				data.put("Message", "");
				data.put("StackTrace", stackTrace);
				data.put("Timestamp", new Date());

				// The post runs on its own thread. The handler loops until that thread ends and
				// only then kills the process, so the report gets its chance to go out first.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Evento evento = Digivents.this.getApplicationData().evento();

							// Without a loaded event there are no app/client keys to build the
							// auth header, so nothing is sent.
							if (evento != null) {
								String basicAuth = WebApiGateway.getBasicAuthKey(evento.getDigiventsAppKey(), evento.getDigiventsClientKey());
								WebApiGateway.post(Digivents.this, basicAuth, "Logging/logException", data, new TypeToken<JsonElement>() {});
							}
						}
						catch (Exception e) {
							// Errors while posting are only printed, so the process is still
							// killed afterwards.
							e.printStackTrace();
						}
					}
				});
				t.start();
				//Wait for Webservice Thread to Finish
				while(t.isAlive()){}
				android.os.Process.killProcess(android.os.Process.myPid());

			}
		});
	}

	private void initDomainServiceFactory() {
		this.domainServiceFactory = new DomainServiceFactory(this);
	}

	private void initNostraImageLoader() {
		ImageLoader loader = ImageLoader.getInstance();

		// ImageLoader is a process-wide singleton and may be initialised only once.
		if (!loader.isInited()) {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.defaultDisplayImageOptions(defaultOptions)
					.imageDownloader(new MyImageDownloader(this))
					.build();

			ImageLoader.getInstance().init(config);
		}
	}

	private void initEventParams() {
		this.getApplicationData().ID_CLIENTE(this.getIdCliente());

		// Read from the encrypted preference; it is 0 when the value is missing or non-numeric.
		long eventId = getPrefHelper().eventId();

		//Serve per loggarsi verso un ambiente specifico
		if (eventId == 822) {
			// These static URLs are replaced before initPushProvider reads BASE_URL below.
			ApplicationData_V2.BASE_URL = "https://export.event-a.example/";
			ApplicationData_V2.DIGIVENTS_API_URL = "https://cms.event-a.example";
			ApplicationData_V2.WEB_API_URL = "https://webapi.event-a.example/";
		}

		// In the base class getEventId reads the same preference, so any positive stored id takes
		// this branch. Only then is the cached event loaded from the repository and push set up; a
		// stored 0 goes to the two-argument ID_EVENTO instead.
		if (eventId > 0 && this.getEventId() == eventId) {
			this.getApplicationData().ID_EVENTO(eventId);
			Evento evento = EventoRepository.instance(this).getFirstOrDefault();
			this.getApplicationData().setEvento(evento);
			this.initPushProvider();
		}
		else
			this.getApplicationData().ID_EVENTO(this, this.getEventId());
	}

	public void initPushProvider() {
		// Reads the preferencesHelper field directly rather than through getPrefHelper, so
		// getPrefHelper must already have run once, as it does in onCreate.
		long event = preferencesHelper.eventId();

		String appKey = preferencesHelper.pushProviderAppKey();
		String restKey = preferencesHelper.pushProviderRESTKey();
		String authCookie = preferencesHelper.authCookie();

		PushParams pushParams = new PushParams();

		pushParams
				.setApiHost(ApplicationData_V2.BASE_URL)
				.setEventId(event)
				.setUserId(this.getApplicationData().ID_USER())
				.setUDID(Utility.getDeviceId(this))
				.setClientKey(restKey)
				.setLanguage(this.getApplicationData().LINGUA)
				.setAuthCookie(authCookie);

		// getPushProvider creates the provider on first use.
		this.getPushProvider().initialize(appKey, pushParams);
	}

	public ApplicationData_V2 getApplicationData() {
		return applicationData;
	}

	public ConfigConstants getConfigConstants() {
		return configConstants;
	}

	public PushProvider getPushProvider() {
		// Lazily created on first call and reused afterwards; the check is not synchronized,
		// unlike the database and preferences helpers.
		if (pushProvider == null)
			pushProvider = new OneSignalProvider(
					this,
					"YOUR_PUSH_SENDER_ID",
					new PushOpened(this),
					new PushReceived(this),
					new DeviceIdReceivedCallback(){
						@Override
						public void notify(String clientDeviceId) {
							// Runs when the provider reports a device id. The id is saved and
							// channels are rebuilt; a user id such as 42 adds the chat channel
							// "chat_42".
							Digivents.this.getPrefHelper().pushClientDeviceId(clientDeviceId);

							List<String> pushChannels = Utility.buildPushChannel(getApplicationContext());
							Digivents.this.getPushProvider().getPushParams().setPushChannels(pushChannels);
							if (Digivents.this.getApplicationData().ID_USER() > 0)
								Digivents.this.getPushProvider().getPushParams().setChatChannel("chat_" + Digivents.this.getApplicationData().ID_USER());

							// Channels are subscribed only with a non-empty device id and push
							// enabled (which defaults to true); otherwise every channel is
							// dropped.
							if (!clientDeviceId.isEmpty() && Digivents.this.getPrefHelper().pushEnabled())
								Digivents.this.getPushProvider().subscribeChannels(clientDeviceId, pushChannels);
							else
								Digivents.this.getPushProvider().unsubscribeAllChannels();
						}
					}
			);
		return pushProvider;
	}

    protected long getEventId(){
    	return this.getPrefHelper().eventId();
    }

    protected long getIdCliente() { return this.getPrefHelper().customerId(); }

    protected int getCurrentAppVersion() {
    	// -1 stays below the stored default of 0, so the upgrade reset in onCreate is skipped.
    	return -1;
	}

	public void customizeEventParameters(){
		// Base settings, applied before initAppGeneral and the version check that reads
		// EVENTO_SINGOLO.
		this.getConfigConstants().EVENTO_SINGOLO = true;
		this.getConfigConstants().DIGIVENTS_READY = true;
	}

	public<T> T getService(Class<T> serviceClass) {
		// domainServiceFactory is null until onCreate has run initDomainServiceFactory.
		return domainServiceFactory.getDomainService(serviceClass);
	}
	public Collection<IDomainService> getDomainServiceList() { return this.domainServiceFactory.getDomainServiceList(); }

	@SuppressWarnings("unused")
	public DatabaseHelper getDbHelper() {
		// The lock ensures concurrent first callers share a single DatabaseHelper.
		synchronized (dbHelperLocker) {
			if (this.databaseHelper == null)
				this.databaseHelper = new DatabaseHelper(this);
			return this.databaseHelper;
		}
	}

	public Preferences getPrefHelper() {
		synchronized (prefHelperLocker) {
			if (this.preferencesHelper == null)
				this.preferencesHelper = new Preferences(this);
			return this.preferencesHelper;
		}
	}

	public void startBackgroundWatcher() {
		// The field is cleared first, so with the background service disabled a later
		// stopBackgroundWatcher does nothing.
		this.backgroundWatcher = null;

		if (this.getConfigConstants().ENABLE_BACKGROUND_SERVICE) {
			this.backgroundWatcher = new BackgroundService.Watcher();
			this.backgroundWatcher.startWatch(this);
		}
	}

	public void stopBackgroundWatcher() {
		if (this.backgroundWatcher != null)
			this.backgroundWatcher.stopWatch(this);
	}

	/**
	 * Inner (non-static) class so it can read the current auth cookie at each connection; the
	 * cookie goes only to the event's own servers.
	 */
	private class MyImageDownloader extends BaseImageDownloader {
		MyImageDownloader(Context context) {
			super(context);
		}

		protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
			HttpURLConnection connection = super.createConnection(url, extra);

			if (Utility.isOwnServerUrl(url))
				connection.addRequestProperty("Cookie", Digivents.this.getPrefHelper().authCookie());
			return connection;
		}
	}

	public void onLogoutAction() {

   		// Only resets the privacy consent in preferences; other stored values, such as the event
   		// id, stay.
   		Preferences.instance(this).privacyAgreed(false);

		this.stopBackgroundWatcher();

		synchronized (this.dbHelperLocker) {
			// Tables are dropped only if a helper already exists; none is created just to be
			// cleared.
			if (this.databaseHelper != null)
				this.databaseHelper.dropAllTables();
		}
	}

	public void onChangeEventAction() {
		// Changing event does a logout, drops push channels, then closes and forgets the helper so
		// that the next getDbHelper opens a new one.
		this.onLogoutAction();
		this.getPushProvider().unsubscribeAllChannels();

		synchronized (this.dbHelperLocker) {
			if (this.databaseHelper != null) {
				this.databaseHelper.close();
				this.databaseHelper = null;
			}
		}
	}

	public boolean handleFunzioneClick(Activity activity, Funzione funzione) {
		// Base version handles no function and returns false.
		return false;
	}

	public void checkFunzioniBeforeRender(List<Funzione> funzioni) {

	}

	public int getPrivacyBundleResId() { return -1 ; }

	public void showInformativa() {};

	public Drawable getBackgroundDrawable(){ return null; }

	public String getFontRegularName(){
		return "";
	}

	public String getFontBoldName(){
		return "";
	}

	public int getActionBarCustomFillColor() {
		return -1;
	}

	public int getActionBarCustomTextColor() {
		return -1;
	}

	class ApplicationObserver implements LifecycleObserver {

		ApplicationObserver() {
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		public void onForeground() {
			// An app-opening statistic is recorded on every ON_START of the process.
			Statistica stat = new Statistica(
					Digivents.this,
					0,
					StatsManager.StatsType.APPOPENING,
					0,
					StatsManager.StatsType.UNKNOWN);
			StatsManager.getInstance().addStats(stat);
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void onBackground() {
			goneInBackground = true;
		}
	}
}
