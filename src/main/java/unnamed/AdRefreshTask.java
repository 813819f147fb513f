/*
 * Timer task that runs one ad fetch, then shows the resulting image as the manager's banner. The
 * image is read through AdManager.getAdView(holder.manager), not directly from ad. If there is no
 * holder or no image, nothing beyond the fetch happens.
 */
package unnamed;

import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {

	private final AdFetcher ad;

	AdRefreshTask(AdFetcher ad) {
		this.ad = ad;
	}

	public final void run() {
		AdFetcher.fetchAd(ad);
		if (ad.getHolder() != null && AdManager.getAdView(ad.getHolder().manager).getImage()!=null ) {
			AdHolder holder = ad.getHolder();
			// Images wider than the manager's ad width are scaled down and written back to that
			// view before display.
			if(AdManager.getAdView(holder.manager).getImage().getWidth()>AdManager.getAdWidth(holder.manager)){
			Bitmap newI = AdManager.getAdView(holder.manager).getImage().scale(AdManager.getAdWidth(holder.manager),-1);
			AdManager.getAdView(holder.manager).setImage(newI);
			}
			AdManager.getAdView(holder.manager).getImage();
			// An exception in these UI steps skips the remaining steps, but the adVisible update
			// below still runs.
			try {
				Display.refresh();
				holder.manager.setBanner(AdManager.getAdView(holder.manager).getImage());
				holder.manager.setVisible(true);
				AdManager.menu = new MenuList("");
				AdManager.label = new Label(AdManager.resources.get(115));
				AdManager.menu.append(AdManager.label);
				holder.manager.setMenu(AdManager.menu);
				AdManager.clearAd(holder.manager);
			} catch (Exception e) {
				new StringBuffer().append("In canceling adver task: "+ e.getClass().getName()).toString();
				DebugLog.reset();
			}
			AdSessionManager sessionManager = AdSessionManager.getInstance();
			// While a full-screen ad is shown the flag flips on every run; otherwise it is forced
			// to false.
			if (sessionManager.isFullScreenAdShown()) {
				AdManager.adVisible = !AdManager.adVisible;
			} else {
				AdManager.adVisible = false;
			}
		}
	}
}
