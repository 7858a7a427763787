/*
 * Collects the activities, services, providers and receivers of an installed package through
 * PackageManager and wraps each one with a display label, an enabled state and an icon. The result
 * is sorted by label. Ad SDK detection compares each component class name with the prefixes in
 * AD_PROVIDERS and adds one AdProvider per matching row. getPackageDetails runs the holder
 * building and the ad scan together and returns them as a PackageDetails. The PackageManager and
 * Context are taken once in the constructor and shared by every method.
 */
package com.valdaza.apps.app.manager.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

import com.valdaza.apps.app.manager.appicon.AppIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComponentInfoUtil {

	/**
	 * Case-insensitive ordering used for the holder lists.
	 */
	public static final Comparator<ComponentInfoHolder> COMPONENT_LABEL_COMPARATOR = new Comparator<ComponentInfoHolder>() {
		public int compare(ComponentInfoHolder o1, ComponentInfoHolder o2) {
			return o1.label.compareToIgnoreCase(o2.label);
		}
	};

	/**
	 * Describes one ad SDK that matched a component. The row's prefix column is used for matching
	 * but is not stored.
	 */
	public static class AdProvider {
		public ComponentInfo componentInfo;
		public String providerName;
		public String adType;

		/**
		 * adData must hold at least three entries, since indices 0 and 2 are read.
		 */
		public AdProvider(ComponentInfo componentInfo, String[] adData) {
			this.componentInfo = componentInfo;
			this.providerName = adData[INDEX_PROVIDER_NAME];
			this.adType = adData[INDEX_AD_TYPE];
		}

		public boolean isBannerAd() {
			return adType.equals(BANNER_AD);
		}

		public boolean isPushNotification() {
			return adType.equals(PUSH_NOTIFICATION);
		}
	}

	/**
	 * Receivers are ActivityInfo objects too, so isReceiver tells them apart. It stays false
	 * unless a caller sets it after construction.
	 */
	public static class ComponentInfoHolder {
		public ComponentInfo componentInfo;
		public String label;
		public boolean isEnabled;
		public boolean isReceiver;
		public Drawable icon;

		public ComponentInfoHolder(ComponentInfo componentInfo, String label, boolean isEnabled,
				Drawable icon) {
			this.componentInfo = componentInfo;
			this.label = label;
			this.isEnabled = isEnabled;
			this.icon = icon;
		}

		/**
		 * Returns false for receivers even though their componentInfo is an ActivityInfo.
		 */
		public boolean isActivity() {
			return componentInfo instanceof ActivityInfo && !isReceiver;
		}

		public boolean isProvider() {
			return componentInfo instanceof ProviderInfo;
		}

		public boolean isReceiver() {
			return isReceiver;
		}

		public boolean isService() {
			return componentInfo instanceof ServiceInfo;
		}
	}

	public static class PackageDetails {

		public PackageInfo packageInfo;

		public String appName;

		public Drawable appIcon;

		public List<ComponentInfoHolder> components;

		public List<AdProvider> adProviders;

		public PackageDetails() {
		}

		public PackageDetails(PackageInfo packageInfo, String appName, Drawable appIcon,
				List<ComponentInfoHolder> components, List<AdProvider> adProviders) {
			super();
			this.packageInfo = packageInfo;
			this.appName = appName;
			this.appIcon = appIcon;
			this.components = components;
			this.adProviders = adProviders;
		}
	}

	/**
	 * Values of the ad-type column that isBannerAd and isPushNotification compare against.
	 */
	public static final String BANNER_AD = "BANNER_AD";
	public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";

	/**
	 * Column positions within each AD_PROVIDERS row: name, class-name prefix, ad type.
	 */
	public static final int INDEX_PROVIDER_NAME = 0;
	public static final int INDEX_COMPONENT_NAME = 1;
	public static final int INDEX_AD_TYPE = 2;

	/**
	 * Each row is name, class-name prefix and type. A component matching the prefixes of several
	 * rows gets one AdProvider for each row.
	 */
	public static final String[][] AD_PROVIDERS = {
			{ "AdKnowledge", "com.adknowledge.", BANNER_AD },
			{ "AdMob", "com.google.ads.AdActivity", BANNER_AD },
			{ "AdSense", "com.google.ads.GoogleAdView", BANNER_AD },
			{ "AdWhirl", "com.adwhirl.", BANNER_AD },
			{ "Amobee", "com.amobee.", BANNER_AD },
			{ "Burstly", "com.burstly.", BANNER_AD },
			{ "Cauly", "com.cauly.android.ad.", BANNER_AD },
			{ "GreyStripe", "com.greystripe.android.sdk.", BANNER_AD },
			{ "InMobi", "com.inmobi.androidsdk.impl.", BANNER_AD },
			{ "Inneractive", "com.inneractive.api.ads.", BANNER_AD },
			{ "JumpTap", "com.jumptap.adtag.", BANNER_AD },
			{ "MDotM", "com.mdotm.android.ads.", BANNER_AD },
			{ "Medialets", "com.medialets.advertising.", BANNER_AD },
			{ "Millenial", "com.millennialmedia.android.", BANNER_AD },
			{ "MobClix", "com.mobclix.android.sdk.", BANNER_AD },
			{ "MobFox", "com.mobfox.sdk.", BANNER_AD },
			{ "MOcean", "com.adserver.adview.", BANNER_AD },
			{ "MoPub", "com.mopub.mobileads.", BANNER_AD },
			{ "OneRiot", "com.oneriot.", BANNER_AD },
			{ "Papaya Offers", "com.papaya.offer.", BANNER_AD },
			{ "PontiFlex", "com.pontiflex.mobile.webview.sdk.activities.", BANNER_AD },
			{ "Quattro", "com.qwapi.adclient.android.view.", BANNER_AD },
			{ "Smaato", "com.smaato.SOMA.", BANNER_AD },
			{ "Vdopia", "com.vdopia.client.android.", BANNER_AD },
			{ "Zest", "com.zestadz.android.", BANNER_AD },
			{ "Appenda", "com.appenda.", BANNER_AD },
			{ "AirPush", "com.airpush.android.", PUSH_NOTIFICATION },
			{ "LeadBolt", "com.Leadbolt.", PUSH_NOTIFICATION },
			{ "Moolah Media", "com.moolah.", PUSH_NOTIFICATION },
			{ "TapIt", "com.tapit.adview.notif.", PUSH_NOTIFICATION },
			{ "Urban Airship", "com.urbanairship.push.", PUSH_NOTIFICATION },
			{ "Xtify", "com.xtify.android.sdk.", PUSH_NOTIFICATION },
			{ "Appenda", "com.appenda.", PUSH_NOTIFICATION } };

	private PackageManager mPackageManager;

	private Context mContext;

	public ComponentInfoUtil(Context context) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
	}

	/**
	 * Appends the activities, receivers, services and providers in that order and skips null
	 * arrays. Receivers here are not marked as such.
	 */
	private List<ComponentInfo> getComponetInfoList(PackageInfo packageInfo) {
		List<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
		if (packageInfo.activities != null)
			componentInfos.addAll(Arrays.asList(packageInfo.activities));
		if (packageInfo.receivers != null)
			componentInfos.addAll(Arrays.asList(packageInfo.receivers));
		if (packageInfo.services != null)
			componentInfos.addAll(Arrays.asList(packageInfo.services));
		if (packageInfo.providers != null)
			componentInfos.addAll(Arrays.asList(packageInfo.providers));
		return componentInfos;
	}

	/**
	 * Scans the raw components of an installed package against every row. NameNotFoundException
	 * from the package lookup is passed to the caller.
	 */
	public List<AdProvider> getAdProviders(String packageName) throws NameNotFoundException {
		List<AdProvider> adProviders = new ArrayList<ComponentInfoUtil.AdProvider>();
		List<ComponentInfo> componentInfos = getComponetInfoList(packageName);
		for (ComponentInfo componentInfo : componentInfos) {
			for (String[] adProvider : AD_PROVIDERS) {
				if (componentInfo.name.startsWith(adProvider[INDEX_COMPONENT_NAME])) {
					adProviders.add(new AdProvider(componentInfo, adProvider));
				}
			}
		}
		return adProviders;
	}

	/**
	 * Same prefix scan over holders that are already built, so no package lookup is done. The
	 * output follows the order of the holders.
	 */
	public List<AdProvider> getAdProviders(List<ComponentInfoHolder> components) {
		List<AdProvider> adProviders = new ArrayList<ComponentInfoUtil.AdProvider>();
		for (ComponentInfoHolder holder : components) {
			for (String[] adProvider : AD_PROVIDERS) {
				if (holder.componentInfo.name.startsWith(adProvider[INDEX_COMPONENT_NAME])) {
					adProviders.add(new AdProvider(holder.componentInfo, adProvider));
				}
			}
		}
		return adProviders;
	}

	/**
	 * A component with its own icon resource gets that icon resized, or null if loading runs out
	 * of memory. Without one, only the class that the launch intent targets receives defaultIcon,
	 * and every other component gets null.
	 */
	public Drawable getComponentIcon(Drawable defaultIcon, PackageInfo pkgInfo,
			ComponentInfo info) {
		Drawable icon = null;
		if (info.icon != 0) {
			try {
				icon = AppIcon.resizeAppIcon(mContext.getResources(), info.loadIcon(mPackageManager));
			} catch (OutOfMemoryError e) {
			}
		} else {
			// The launcher activity uses the application icon
			Intent intentApp = mPackageManager.getLaunchIntentForPackage(pkgInfo.packageName);
			String componentName = null;
			if (intentApp != null) {
				ComponentName component = intentApp.getComponent();
				componentName = component == null ? null : component.getClassName();
				if (componentName != null && componentName.equals(info.name))
					icon = defaultIcon;
			}
		}
		return icon;
	}

	/**
	 * Activities, services and providers are labelled in one loop and receivers in a second loop
	 * so they can be flagged. Collections.sort is stable, so equal labels keep that order.
	 */
	public List<ComponentInfoHolder> getComponentInfoHolderList(String packageName)
			throws NameNotFoundException {
		List<ComponentInfoHolder> holders = new ArrayList<ComponentInfoHolder>();
		// activities, receivers, services, providers and disabled components
		PackageInfo pkgInfo = mPackageManager.getPackageInfo(packageName, 0x0000020F);
		List<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
		String appName = null;
		Drawable defaultIcon = null;
		boolean isEnabled;
		String compLabel;
		Drawable compIcon;
		if (pkgInfo.activities != null)
			componentInfos.addAll(Arrays.asList(pkgInfo.activities));
		if (pkgInfo.services != null)
			componentInfos.addAll(Arrays.asList(pkgInfo.services));
		if (pkgInfo.providers != null)
			componentInfos.addAll(Arrays.asList(pkgInfo.providers));
		appName = pkgInfo.applicationInfo.loadLabel(mPackageManager).toString();
		defaultIcon = pkgInfo.applicationInfo.loadIcon(mPackageManager);
		for (ComponentInfo compInfo : componentInfos) {
			compLabel = getComponentLabel(pkgInfo, compInfo);
			isEnabled = isComponentEnabled(compInfo);
			compIcon = getComponentIcon(defaultIcon, pkgInfo, compInfo);
			holders.add(new ComponentInfoHolder(compInfo, compLabel, isEnabled, compIcon));
		}
		// receivers are ActivityInfo too, so they are flagged separately
		if (pkgInfo.receivers != null) {
			for (ActivityInfo compInfo : pkgInfo.receivers) {
				compLabel = getComponentLabel(pkgInfo, compInfo);
				isEnabled = isComponentEnabled(compInfo);
				compIcon = getComponentIcon(defaultIcon, pkgInfo, compInfo);
				ComponentInfoHolder holder = new ComponentInfoHolder(compInfo, compLabel,
						isEnabled, compIcon);
				holder.isReceiver =true;
				holders.add(holder);
			}
		}
		Collections.sort(holders, COMPONENT_LABEL_COMPARATOR);
		return holders;
	}

	/**
	 * A label equal to the app name, or one that is blank, is kept as the app name only for the
	 * launch-intent class. Otherwise it is replaced by the text after the last dot, for example
	 * a.b.SettingsActivity gives SettingsActivity. A name with no dot keeps the loaded label.
	 */
	public String getComponentLabel(PackageInfo packageInfo, ComponentInfo componentInfo) {
		String componentLabel = componentInfo.loadLabel(mPackageManager).toString();
		String appName = packageInfo.applicationInfo.loadLabel(mPackageManager).toString();
		if (componentLabel.equals(appName) || componentLabel.trim().equals("")) {
			Intent intentApp = mPackageManager.getLaunchIntentForPackage(packageInfo.packageName);
			String compName = null;
			if (intentApp != null) {
				ComponentName component = intentApp.getComponent();
				compName = component == null ? null : component.getClassName();
			}
			if (compName != null && compName.equals(componentInfo.name))
				componentLabel = appName;
			else {
				// fall back to the simple class name
				int lastIndex = componentInfo.name.lastIndexOf(".");
				if (lastIndex != -1)
					componentLabel = componentInfo.name.substring(lastIndex + 1);
			}
		}
		return componentLabel;
	}

	/**
	 * Looks the package up by name and delegates to the PackageInfo overload. It throws
	 * NameNotFoundException if the package is not installed.
	 */
	public List<ComponentInfo> getComponetInfoList(String packageName) throws NameNotFoundException {
		PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0x0000020F);
		return getComponetInfoList(packageInfo);
	}

	/**
	 * Builds holders the same way as getComponentInfoHolderList. The ad scan then runs on the
	 * sorted holders, so adProviders follow label order and include receivers.
	 */
	public PackageDetails getPackageDetails(String packageName) throws NameNotFoundException {
		List<ComponentInfoHolder> holders = new ArrayList<ComponentInfoUtil.ComponentInfoHolder>();
		PackageInfo pkgInfo = mPackageManager.getPackageInfo(packageName, 0x0000020F);
		List<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
		String appName = null;
		Drawable defaultIcon = null;
		boolean isEnabled;
		String compLabel;
		Drawable compIcon;
		if (pkgInfo.activities != null)
			componentInfos.addAll(Arrays.asList(pkgInfo.activities));
		if (pkgInfo.services != null)
			componentInfos.addAll(Arrays.asList(pkgInfo.services));
		if (pkgInfo.providers != null)
			componentInfos.addAll(Arrays.asList(pkgInfo.providers));
		appName = pkgInfo.applicationInfo.loadLabel(mPackageManager).toString();
		defaultIcon = pkgInfo.applicationInfo.loadIcon(mPackageManager);
		for (ComponentInfo compInfo : componentInfos) {
			compLabel = getComponentLabel(pkgInfo, compInfo);
			isEnabled = isComponentEnabled(compInfo);
			compIcon = getComponentIcon(defaultIcon, pkgInfo, compInfo);
			holders.add(new ComponentInfoHolder(compInfo, compLabel, isEnabled, compIcon));
		}
		if (pkgInfo.receivers != null) {
			for (ActivityInfo compInfo : pkgInfo.receivers) {
				compLabel = getComponentLabel(pkgInfo, compInfo);
				isEnabled = isComponentEnabled(compInfo);
				compIcon = getComponentIcon(defaultIcon, pkgInfo, compInfo);
				ComponentInfoHolder holder = new ComponentInfoHolder(compInfo, compLabel,
						isEnabled, compIcon);
				holder.isReceiver =true;
				holders.add(holder);
			}
		}
		Collections.sort(holders, COMPONENT_LABEL_COMPARATOR);
		List<AdProvider> adProviders = getAdProviders(holders);
		return new PackageDetails(pkgInfo, appName, defaultIcon, holders, adProviders);
	}

	/**
	 * Passes the package name, class name and manifest enabled flag to AppUtils, which produces
	 * the result.
	 */
	public boolean isComponentEnabled(ComponentInfo info) {
		return AppUtils.isComponentEnabled(mPackageManager, info.packageName, info.name,
				info.enabled);
	}
}
