package app.game.board;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import app.game.board.tiles.Strings;
import app.game.board.tiles.VoicePlayer;
import app.game.board.popups.GalleryView;
import app.game.board.popups.PromoView;

final class PromoManager { /// Loads server promotions and interstitial ads
	/**
	 * Static and only ever incremented here, so at most one delayed reload happens for the whole
	 * process, however often showAd is called.
	 */
	private static int retries; /// Number of ad reloads already scheduled after a failed load
	/// Initializes the ads SDK with the app id, loads an interstitial for the ad unit and shows it when ready
	private static void showAd(final String appId,final String adUnit){ /// Creates the interstitial with its callbacks and reload logic
		try{ final Context context=DurakUiHelper.gameBoard.getContext(); MobileAds.initialize(context,appId); /// Takes the board's context and initializes the ads SDK
			final InterstitialAd interstitial = new InterstitialAd(context); /// Creates the interstitial bound to the context
			interstitial.setAdUnitId(adUnit); /// Sets the ad unit
			interstitial.setAdListener(new AdListener(){ /// Handles ad events and load failures
				@Override
				public void onAdClosed() { /// No-op
					
				}
				@Override
				public void onAdFailedToLoad(int err) { /// Reloads once after five seconds; later failures are logged with the error name
					// After that single reload, every later failure only logs, including failures
					// of fresh showAd calls.
					if(retries<1){ /// Only the first failure schedules a reload
						retries++;
						Handler handler = new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper()); /// Posts the reload onto the main thread after a delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The retry creates a new interstitial and calls
								// MobileAds.initialize again; the failed interstitial is not
								// reused.
								try{ showAd(appId,adUnit); } /// Starts the ad load again with the same ids
								catch(Throwable a){ DurakUiHelper.logAdvert("rami", "sec_"+a.getMessage()); }
							}
						}, 5000);
					} else {
						final String txt; /// Name of the error code
						switch(err){ 
						case 0: txt="INTERNAL_ERROR"; break;
						case 1: txt="INVALID_REQUEST"; break;
						case 2: txt="NETWORK_ERROR"; break;
						case 3: txt="NO_FILL"; break;
						default: txt=""; }
						DurakUiHelper.logAdvert("rami", "fa_"+txt); /// Logs the failure reason
					}
				}
				@Override
				public void onAdLeftApplication() { /// No-op
					
				}
				@Override
				public void onAdOpened() { /// No-op
					
				}
				@Override
				public void onAdLoaded() { /// Shows the interstitial if it reports ready
					// show() runs only once the ad reports loaded, and "OK" is logged only when it
					// was shown.
					if(interstitial.isLoaded()){
						interstitial.show();
						DurakUiHelper.logAdvert("rami", "OK"); }
				}
				@Override
				public void onAdClicked() { /// No-op
					
				} });
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			interstitial.loadAd(adRequest); } /// Builds a plain ad request and loads it
		catch(Throwable a){ DurakUiHelper.logAdvert("rami", a.getMessage()); }
	}
	/// Asks the server on a background thread whether to show the gallery, a promo or an ad
	
	static void fetchRemoteConfig(){
		new Thread(){
			@Override
			public void run() {
				try{ if(!DurakUiHelper.isNetworkAvailable()){ return; } /// Stops when isNetworkAvailable() is false
					// The board's context must be an Activity; otherwise the cast throws and the
					// outer catch logs "r_G".
					final Activity act=(Activity)DurakUiHelper.gameBoard.getContext(); /// Activity used for the package info and the main looper
					final StringBuilder json=new StringBuilder(); /// Collects the server answer
					// A failure while connecting or reading is logged as "r_G4" and processing
					// continues with whatever was read. An empty answer ends at the length check
					// below.
					try{ URL url = new URL("http://"+DurakUiHelper.secondaryHost+"/durak/gallery.aspx?us="+URLEncoder.encode(DurakUiHelper.userId, "utf-8")+"&bd="+act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode+"&os=and_&la="+Strings.languages[Strings.language][0]); /// Builds the request URL with user id, version code, OS and language
						URLConnection con = url.openConnection();
						con.setDoInput(true);
						BufferedReader inp = new BufferedReader(new InputStreamReader(con.getInputStream()));
						try{ String line; /// Appends every line of the answer without line breaks
							while((line=inp.readLine())!=null){ json.append(line); } }
						finally{ inp.close(); }
					} catch(Throwable b){ DurakUiHelper.logAdvert("r_G4", b.getMessage()); }
					final String body=json.toString();
					if(body.length()==0){ return; }
					// The five characters of "count" are cut off and the rest must be a plain
					// integer, e.g. "count250" opens the gallery with 250. Outside eastern
					// countries, or when the number is missing or out of range, the answer falls
					// through to the branch below and ends in retryPendingAd.
					if(DurakUiHelper.isEasternCountry()&&body.startsWith("count")){ /// A "count" answer opens the gallery when the number is between 101 and 999
						int count=0; try { count=Integer.parseInt(body.substring(5)); } catch(Throwable b){ DurakUiHelper.logAdvert("r_G3", b.getMessage()); }
						if(count>100&&count<1000){ final int fcount=count; Handler handler = new Handler(act.getMainLooper()); handler.postDelayed(new Runnable() { /// Shows the gallery after one second on the main thread
							@Override
							public void run() {
								try{ DurakUiHelper.gameBoard.promoOverlay=new GalleryView(fcount); DurakUiHelper.gameBoard.promoOverlay.slide(true); }
								catch(Throwable a){ DurakUiHelper.logAdvert("r_G2", a.getMessage()); }
							} }, 1000);
							// Only a scheduled gallery stops here; no promo or ad follows it.
							return; } }
					// substring(5) drops the "promo" prefix, so showPromo gets only the tagged
					// content.
					if(body.startsWith("promo")){ showPromo(body.substring(5)); } /// A "promo" answer shows the promo, anything else tries the ad
					else { retryPendingAd(); } }
				catch(Throwable a){ DurakUiHelper.logAdvert("r_G", a.getMessage()); }
			}
		}.start();
	}
	
	/// Loads the ad with the stored ids when both are set
	
	public static void retryPendingAd(){
		// fetchRemoteConfig calls this from a background thread; posting moves the ad SDK calls
		// onto the main thread.
		final Handler handler = new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper()); /// Runs on the main thread
		handler.post(new Runnable() { @Override public void run() {
			// A null id throws and is logged as "rg" instead of being skipped.
			try { if(DurakUiHelper.adAppId.length()>0&&DurakUiHelper.adUnitId.length()>0){ showAd(DurakUiHelper.adAppId,DurakUiHelper.adUnitId); } }
			catch (Throwable a) { DurakUiHelper.logAdvert("rg", a.getMessage());} } });
	}
	
	/// Parses the [mess], [img], [link] and [text] tags of a promo answer, loads the image
	/// and shows the promo view once no deal is in progress. Does nothing while another overlay is shown.
	public static void showPromo(String body){
		try{ if(body.length()==0){ return; } if(DurakUiHelper.gameBoard.promoOverlay!=null){ return; } final int len=body.length();
			// Only the first occurrence of each tag is used. A tag whose closing part comes before
			// its opening part is ignored, and the field keeps its default.
			int mes=0; int p1; int p2; p1=body.indexOf("[mess]"); p2=body.indexOf("[/mess]");
			// Example: "[mess]3[/mess]" gives p1=0 and p2=7, and "3" is parsed.
			if(p1>=0&&p1<len&&p2>0&&p2<len&&p1<p2){ try{ mes=Integer.parseInt(body.substring(p1+6,p2)); } catch(Throwable b){} } /// Unparsable numbers count as 0
			
			String img=""; p1=body.indexOf("[img]"); p2=body.indexOf("[/img]");
			if(p1>=0&&p1<len&&p2>0&&p2<len&&p1<p2){ img=body.substring(p1+5,p2); }
			String lnk=""; p1=body.indexOf("[link]"); p2=body.indexOf("[/link]");
			if(p1>=0&&p1<len&&p2>0&&p2<len&&p1<p2){ lnk=body.substring(p1+6,p2); }
			String txt=""; p1=body.indexOf("[text]"); p2=body.indexOf("[/text]");
			// Example: "a^^b" gives "a\r\nb\r\n". Empty parts are dropped, and the last line also
			// ends with a line break.
			if(p1>=0&&p1<len&&p2>0&&p2<len&&p1<p2){ StringBuilder sb=new StringBuilder(); for(String sub:body.substring(p1+6,p2).split("\\^")){ if(sub.length()>0){ sb.append(sub+"\r\n"); } } txt=sb.toString(); } /// Each non-empty '^'-separated part becomes one line
			final String imageUrl=img; final String text=txt;
			final int mode=(mes==0)?0:1; /// Any non-zero message number selects mode 1
			final String link=lnk; new Thread() { /// Loads the image in the background
				@Override
				public void run(){
					// An empty or malformed [img] value makes new URL throw; this is logged as
					// "r_M4" and no promo is shown. Only a failed download or decode still shows
					// the promo, with a null bitmap.
					try{ URL url = new URL(imageUrl); URLConnection con = url.openConnection(); con.setDoInput(true); Bitmap pic=null;
						try (InputStream in = con.getInputStream()) { pic = BitmapFactory.decodeStream(in); } catch(Throwable a) { } /// A failed download leaves the bitmap null
						final Bitmap loaded=pic;
						final Activity act=(Activity)DurakUiHelper.gameBoard.getContext();
						// Polling on this background thread has no time limit; the promo appears
						// only after dealt becomes false.
						while(DurakUiHelper.gameBoard.dealt){ try{ Thread.sleep(500); } catch(Throwable e){} } /// Waits in half-second steps while dealt is set
						Handler handler = new Handler(act.getMainLooper()); /// Shows the promo on the main thread after half a second
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try{ DurakUiHelper.gameBoard.promoOverlay=new PromoView(mode,loaded,text,link); DurakUiHelper.gameBoard.promoOverlay.slide(true);
									VoicePlayer.playResource(R.raw.rotation); } /// Plays the rotation sound
								catch(Throwable a){ DurakUiHelper.logAdvert("r_M5", a.getMessage()); }
							} }, 500);
						}
						catch(Throwable b){ DurakUiHelper.logAdvert("r_M4", b.getMessage()); } }
			}.start();
		} catch(Throwable b){ DurakUiHelper.logAdvert("r_M", b.getMessage()); }
	}
}
