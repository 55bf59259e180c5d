/*
 * Runs the tablet screen: a tab host with four tabs on one side and a right frame that shows a
 * document, an alert article, a bookmark editor or a splash. Navigation state lives in one Bundle,
 * navState. Fragments get Bundles out of it as arguments, and their callbacks write changes back
 * into it. launch maps activity classes to fragment classes and records the target under the
 * matching tab or right-frame keys, then either rebuilds the tab through restoreSelectedTab or
 * replaces the right frame. A BundleStack keeps the right frame's document and article history,
 * which onBack pops and restoreRightFrame shows again. Intent extras are stored by onNewIntent and
 * acted on in the next onResume.
 */
package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.livefront.bridge.Bridge;

import tds.statref.alerts.AlertArticle;
import tds.statref.model2.ResultCode;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.UrlParams;
import tds.statref.util.Utilities;

public class TabletActivity extends TDSFragmentActivity
	implements TabHost.OnTabChangeListener, SearchQueryListener, StringCallback, BookmarkChangeListener, ScreenCallbacks, StateHolder,
	Launcher, Navigator, ConfirmDialog.ConfirmCallback, ResultCallback, SearchListener {
	/**
	 * Menu item id of the settings entry; it is added in onCreateOptionsMenu and matched in
	 * onMenuItemSelected.
	 */
	private static final int MENU_SETTINGS = 1;

	/**
	 * Set by restoreState, taken over as navState in onCreate, then cleared so it is used only
	 * once.
	 */
	private Bundle pendingState = null;
	/**
	 * Holds every key listed in the format comment below. Fragments receive Bundles taken out of
	 * it, so when they change those Bundles the change lands in navState as well.
	 */
	public Bundle navState;
	/**
	 * Makes onResume rebuild the tab and the right frame only on its first call for this instance;
	 * later resumes keep the fragments already shown.
	 */
	private boolean resumedOnce = false;
	/**
	 * History of right-frame Bundles; it is written into navState under historyState when instance
	 * state is saved.
	 */
	private BundleStack historyManager;
	/**
	 * Set by onActivityResult after a login that does not ask for push; onResume then opens the
	 * alert filters and clears the flag.
	 */
	private boolean pendingAlertFilters = false;
	/**
	 * Extras of the latest intent, kept until onResume reads them; the navigation keys are removed
	 * there so one intent causes one navigation.
	 */
	private Bundle newIntentExtras = null;


	// Bundle formats:
	// - selectedTab (int 0-3), 0=toc, 1=search, 2=bookmarks, 3=alerts
	// - tocState, searchState, bookmarksState, alertsState (Bundle),
	// - tocClass, searchClass, bookmarksClass, alertsClass (String)
	// - historyState (Bundle), container for rightFrameState instances
	// - rightFrameClass (String)
	// - rightFrameState (Bundle)


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds navState, fills in defaults for missing keys, creates the four tabs and rebuilds
		// the history. No fragment is placed here; onResume places them.
		super.onCreate(savedInstanceState);
		Tracker.track(TrackerConfig.DEFAULT);
		Bridge.restoreInstanceState(this, savedInstanceState);

		// Order of preference for navState: a Bundle already handed to restoreState, then the
		// launch intent's extras, then a new empty Bundle.
		navState = pendingState;
		pendingState = null;

		if (navState == null) {
			navState = getIntent().getExtras();
		}

		if (navState == null) {
			navState = new Bundle();
		}

		// Defaults are written only for missing keys, so a restored or passed-in state keeps its
		// own tab, classes and per-tab Bundles.
		if (!navState.containsKey("selectedTab")) {
			navState.putInt("selectedTab", 0);
		}

		putDefaultBundle("tocState", new Bundle());
		putDefaultBundle("searchState", new Bundle());
		putDefaultBundle("bookmarksState", new Bundle());
		putDefaultBundle("alertsState", new Bundle());

		putDefaultString("tocClass", TitleListFragment.class.getName());
		putDefaultString("searchClass", SearchFragment.class.getName());
		putDefaultString("bookmarksClass", BookmarkListFragment.class.getName());
		putDefaultString("alertsClass", AlertListFragment.class.getName());

		// get state (if any)
		putDefaultBundle("historyState", new Bundle());
		// rightFrameState may stay null here; onResume reads it only when rightFrameClass names a
		// document, bookmark editor or article, and the default class is the splash.
		putDefaultBundle("rightFrameState", null);
		putDefaultString("rightFrameClass", SplashFragment.class.getName());

		setContentView(R.layout.tablet_layout);

		// setup() has to run before tabs are added, because this TabHost is found by id rather
		// than hosted by a TabActivity.
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();

		// Create tabs
		addTab(tabHost, "toc", "Titles", R.drawable.tab_titles);
		addTab(tabHost, "search", "Search Results", R.drawable.tab_search_results);
		addTab(tabHost, "bookmarks", "Bookmarks", R.drawable.tab_bookmarks);
		addTab(tabHost, "alerts", "Alerts", R.drawable.tab_alerts);

		// The listener is registered only after the tabs are added, so adding them builds no tab
		// fragment; the first one is built in onResume through restoreSelectedTab.
		tabHost.setOnTabChangedListener(this);

		// The history is rebuilt from navState, so a restored state brings its back stack with it.
		historyManager = new BundleStack();
		historyManager.restore(navState.getBundle("historyState"));

		// The launch intent goes through the same path as later intents. Its extras are acted on
		// in onResume, once: a recreated activity acted on them already.
		if (savedInstanceState == null)
			onNewIntent(getIntent());
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Tracker.track(TrackerConfig.DEFAULT);

		// Ensure history is persisted
		navState.putBundle("historyState", historyManager.save());

		// Runs after historyState has been refreshed, so anything saved from navState includes the
		// current history stack.
		Bridge.saveInstanceState(this, outState);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.track(TrackerConfig.DEFAULT);
		LoginActivity.resetCheckTimer(true);

		// First resume only: selects the stored tab, which builds its fragment, and rebuilds the
		// right frame from rightFrameClass. Any other class, including the splash default, shows
		// the splash.
		if (!resumedOnce)
		{
			restoreSelectedTab();

			String rightFrameClass = navState.getString("rightFrameClass");

			// pushHistory is false because the entry being restored is already in the history
			// rebuilt in onCreate.
			if (rightFrameClass.equals(DocumentFragment.class.getName()))
				showDocument(navState.getBundle("rightFrameState"), false);
			else if (rightFrameClass.equals(BookmarkEditFragment.class.getName()))
				showBookmarkEdit(navState.getBundle("rightFrameState"));
			else if (rightFrameClass.equals(AlertArticleFragment.class.getName()))
				showArticle(navState.getBundle("rightFrameState"), false);
			else
				showDefaultRightFrame();

			// The tab content is made visible only after its fragment has been placed.
			FrameLayout fl = (FrameLayout)findViewById(android.R.id.tabcontent);
			fl.setVisibility(View.VISIBLE);
		}

		resumedOnce = true;

		// The downloader is given this window on every resume and is detached in onDestroy.
		FxDownloader.attachWindow(getWindow());

		// The flag is cleared before launching, so the filters open once per request. launch turns
		// AlertFiltersActivity into AlertFilterListFragment on the alerts tab, using alertsState.
		if (pendingAlertFilters) {
			pendingAlertFilters = false;
			this.launch(AlertFiltersActivity.class, navState.getBundle("alertsState"));
		}

		// An article takes precedence over a system id, which takes precedence over
		// goto_alert_home. When LinkResolver.offlineDisabled is set, the first two cases fall back
		// to the alert home. Example: articleinfo together with systemid 5 opens the article and
		// passes systemid 5 along with it.
		if (newIntentExtras != null){
			AlertArticle ai = (AlertArticle)newIntentExtras.getSerializable("articleinfo");
			int systemId = newIntentExtras.getInt("systemid", -1);
			boolean gotoAlertHome = newIntentExtras.getBoolean("goto_alert_home", false);

			// Consume the extras that requested a push navigation
			newIntentExtras.remove("articleinfo");
			newIntentExtras.remove("systemid");
			newIntentExtras.remove("goto_alert_home");

			if (ai != null)
			{
				// Handle alert navigation from notification
				if (LinkResolver.offlineDisabled)
				{
					// AlertHomeActivity becomes AlertListFragment on the alerts tab in launch.
					launch(AlertHomeActivity.class, new Bundle());
				}
				else
				{
					newIntentExtras.remove("articleinfo");
					Bundle b = new Bundle();
					b.putSerializable("articleinfo", ai);
					if (systemId != -1)
					{
						// Link to alert list
						newIntentExtras.remove("systemid");
						b.putInt("systemid", systemId);
					}
					// AlertArticleActivity becomes AlertArticleFragment, shown in the right frame
					// and pushed onto the history.
					this.launch(AlertArticleActivity.class, b);
				}
			}
			else if (systemId != -1)
			{
				if (LinkResolver.offlineDisabled)
				{
					launch(AlertHomeActivity.class, new Bundle());
				}
				else
				{
					newIntentExtras.remove("systemid");
					Bundle b = new Bundle();
					b.putInt("systemid", systemId);
					// AlertListActivity becomes AlertArticleListFragment on the alerts tab.
					this.launch(AlertListActivity.class, b);
				}
			}
			else if (gotoAlertHome)
			{
				newIntentExtras.remove("goto_alert_home");
				this.launch(AlertHomeActivity.class, new Bundle());
			}
		}
	}


	@Override
	public void onNewIntent(Intent intent)
	{
		// Only stores the extras, which may be null; the onResume that follows acts on them.
		// onCreate sends the launch intent through here as well.
		newIntentExtras = intent.getExtras();
	}


	@Override
	public boolean onSearchRequested()
	{
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);

		// Index 1 is the search tab. Selecting it rebuilds its fragment through onTabChanged.
		if (tabHost.getCurrentTab() != 1)
		{
			tabHost.setCurrentTab(1);
		}
		else
		{
			// Search tab is already shown, let the search fragment handle it
			FragmentManager fm = getSupportFragmentManager();

			Fragment f = fm.findFragmentByTag("search");

			// The class is compared exactly, so a spelling or result fragment under the search tag
			// is left alone.
			if ((f != null) && (f.getClass() == SearchFragment.class))
			{
				SearchFragment sf = (SearchFragment)f;

				sf.search();
			}
		}

		return false; // disallow default handler
	}


	@Override
	public void onPause()
	{
		super.onPause();
		Tracker.track(TrackerConfig.DEFAULT);
	}


	@Override
	public void onDestroy()
	{
		Tracker.track(TrackerConfig.DEFAULT);
		// The window is detached before the superclass tears the activity down.
		FxDownloader.attachWindow(null);

		super.onDestroy();
	}


	/**
	 * If isFragmentCurrent finds the same document already shown, it only scrolls and nothing is
	 * replaced. Otherwise the fragment gets a clone of bundle, and the original goes into navState
	 * and, when pushHistory is set, onto the history.
	 */
	private void showDocument(Bundle bundle, boolean pushHistory)
	{
		FragmentManager fm = getSupportFragmentManager();

		if (isFragmentCurrent(bundle, fm))
		{
			return;
		}

		DocumentFragment df = new DocumentFragment();
		df.setNavigationListener(this);
		df.setLauncher(this);
		df.titleCallback = this;

		// Clone, so call to remove below
		// doesn't affect nav state bundle
		df.setArguments((Bundle)bundle.clone());

		// Removed only from the copy kept in navState and the history, so rebuilding the frame
		// from them later does not carry startupdialog; the fragment's clone still has it.
		bundle.remove("startupdialog");

		if (pushHistory)
			historyManager.push(bundle);

		navState.putString("rightFrameClass", DocumentFragment.class.getName());
		navState.putBundle("rightFrameState", bundle);

		// Tagged document, which is the tag isFragmentCurrent looks up to compare the next target
		// with what is shown.
		fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out).replace(R.id.rightFrame, df,
			"document").commit();
	}


	/**
	 * Same steps as showDocument for an alert article. The fragment uses the same document tag, so
	 * isFragmentCurrent can tell which of the two kinds is shown by its class.
	 */
	private void showArticle(Bundle bundle, boolean pushHistory)
	{
		FragmentManager fm = getSupportFragmentManager();

		if (isFragmentCurrent(bundle, fm))
		{
			return;
		}

		AlertArticleFragment afrag = new AlertArticleFragment();
		afrag.setLauncher(this);
		afrag.navigator = this;

		// Clone, so the fragment's arguments are
		// separate from the nav state bundle
		afrag.setArguments((Bundle)bundle.clone());

		if (pushHistory)
			historyManager.push(bundle);

		navState.putString("rightFrameClass", AlertArticleFragment.class.getName());
		navState.putBundle("rightFrameState", bundle);

		fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out).replace(R.id.rightFrame, afrag,
			"document").commit();
	}


	/**
	 * No check that it is already shown and no history push. The Bundle is not cloned, so the
	 * fragment's arguments are the same object kept as rightFrameState.
	 */
	private void showBookmarkEdit(Bundle bundle)
	{
		FragmentManager fm = getSupportFragmentManager();
		BookmarkEditFragment bf = new BookmarkEditFragment();

		bf.setArguments(bundle);
		bf.listener = this;
		bf.navigator = this;

		navState.putString("rightFrameClass", BookmarkEditFragment.class.getName());
		navState.putBundle("rightFrameState", bundle);

		// Replaced without a tag, so while the editor is shown isFragmentCurrent finds no document
		// fragment and the next document or article is always shown.
		fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out).replace(R.id.rightFrame, bf)
			.commit();
	}


	/**
	 * Creates a tab's fragment by reflection from the class name stored in navState, wires
	 * callbacks according to the class, and passes the tab's stored Bundle as arguments. Any
	 * exception, such as a stored class that lacks one of the cast interfaces, gives null, and so
	 * does an unknown tag.
	 */
	private Fragment createTabFragment(String tagId)
	{
		Fragment f = null;

		try
		{
			if (tagId.equals("toc"))
			{
				// The casts below need the tocClass class to implement all three interfaces;
				// launch stores only TitleListFragment or TocFragment there.
				f = (Fragment)Class.forName(navState.getString("tocClass")).newInstance();
				((NavigatorAware)f).setNavigator(this);
				((LauncherAware)f).setLauncher(this);
				((SearchQueryBinder)f).setQueryListener(this);

				Bundle b = navState.getBundle("tocState");
				// The tab's own Bundle is changed here, so queryentry stays in navState too.
				b.putString("queryentry", navState.getString("searchQueryEntry"));
				f.setArguments(b);
			}
			else if (tagId.equals("search"))
			{
				f = (Fragment)Class.forName(navState.getString("searchClass")).newInstance();
				((LauncherAware)f).setLauncher(this);
				((SearchQueryBinder)f).setQueryListener(this);

				if (f.getClass() == SearchFragment.class)
				{
					((SearchFragment)f).searchListener = this;
				}
				else if (f.getClass() == SpellingSuggestionsFragment.class)
				{
					((SpellingSuggestionsFragment)f).navigator = this;
				}
				else if (f.getClass() == ResultFragment.class)
				{
					((ResultFragment)f).navigator = this;
					((ResultFragment)f).titleCallback = this;
					((ResultFragment)f).stateSaver = this;
				}

				Bundle b = navState.getBundle("searchState");
				b.putString("queryentry", navState.getString("searchQueryEntry"));
				f.setArguments(b);
			}
			else if (tagId.equals("bookmarks"))
			{
				// The bookmarks tab ignores bookmarksClass and always builds a
				// BookmarkListFragment.
				BookmarkListFragment blf = new BookmarkListFragment();
				blf.setLauncher(this);
				blf.navigator = this;
				f = blf;

				f.setArguments(navState.getBundle("bookmarksState"));
			}
			else if (tagId.equals("alerts"))
			{
				f = (Fragment)Class.forName(navState.getString("alertsClass")).newInstance();

				// Classes are compared exactly; any other class gets no callbacks wired.
				if (f.getClass() == AlertListFragment.class)
				{
					((LauncherAware)f).setLauncher(this);
				}
				else if (f.getClass() == AlertArticleListFragment.class)
				{
					((LauncherAware)f).setLauncher(this);
					((NavigatorAware)f).setNavigator(this);
				}
				else if (f.getClass() == AlertFilterListFragment.class)
				{
					((NavigatorAware)f).setNavigator(this);
				}

				f.setArguments(navState.getBundle("alertsState"));
			}
		}
		catch (Exception ex)
		{
			f = null;
		}

		return f;
	}


	/**
	 * setCurrentTab fires onTabChanged only when the index changes, so when it does not change the
	 * call is made by hand. Either way the visible tab is rebuilt from navState, which is how
	 * launch and onBookmarkChanged refresh it.
	 */
	private void restoreSelectedTab()
	{
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		int curIndex = tabHost.getCurrentTab();
		tabHost.setCurrentTab(navState.getInt("selectedTab"));

		if (curIndex == tabHost.getCurrentTab())
		{
			// Tab didn't change, so manually call onTabChanged()
			onTabChanged(tabHost.getCurrentTabTag());
		}
	}


	/**
	 * Shows the top of the history without pushing it. A Bundle with articleinfo is shown as an
	 * article and any other as a document; an empty history shows the splash.
	 */
	private void restoreRightFrame()
	{
		Bundle b = historyManager.peekBundle();

		if (b != null)
		{
			if (b.containsKey("articleinfo"))
			{
				showArticle(b, false);
			}
			else
			{
				showDocument(b, false);
			}
		}
		else
		{
			showDefaultRightFrame();
		}
	}


	private void showDefaultRightFrame()
	{
		// Leaves the history and rightFrameClass as they are.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out).replace(
			R.id.rightFrame, new SplashFragment(this)).commit();
	}


	private void putDefaultString(String name, String value)
	{
		// containsKey is true even for a key stored with a null value, so such a key keeps its
		// null.
		if (navState.containsKey(name))
			return;

		navState.putString(name, value);
	}


	private void putDefaultBundle(String name, Bundle bundle)
	{
		if (navState.containsKey(name))
			return;

		navState.putBundle(name, bundle);
	}


	private void addTab(TabHost tabHost, String tagId, String tabTitle, int imageId)
	{
		// The indicator is inflated against the tab widget without being attached. Every tab
		// shares tabcontent, whose fragment onTabChanged swaps.
		View tab = getLayoutInflater().inflate(R.layout.tab_simple, (ViewGroup)findViewById(android.R.id.tabs), false);
		ImageView iv = (ImageView)tab.findViewById(R.id.imgTab);
		iv.setImageResource(imageId);
		TextView tv = (TextView)tab.findViewById(R.id.text);
		tv.setText(tabTitle);

		TabHost.TabSpec ts = tabHost.newTabSpec(tagId);
		ts.setIndicator(tab);
		ts.setContent(android.R.id.tabcontent);

		tabHost.addTab(ts);
	}


	//region Listener passthroughs

	@Override
	public void onQueryChanged(String newQuery)
	{
		// Search query entry was changed
		navState.putString("searchQueryEntry", newQuery);
	}


	@Override
	public void onSearchChanged(String newQuery, int fxid, boolean stemSearch, int filterType)
	{
		// Search was performed
		Bundle b = navState.getBundle("searchState");
		// Written into the stored searchState Bundle in place. titlelist is fxid as text; for
		// example, fxid 42 gives "42".
		b.putString("query", newQuery);
		b.putInt("fxid", fxid);
		b.putString("titlelist", String.valueOf(fxid));
		b.putBoolean("stem", stemSearch);
		b.putInt("filtertype", filterType);
		navState.putBundle("searchState", b);
	}


	@Override
	public void onBookmarkChanged()
	{
		// A bookmark was edited or removed
		int curTab = navState.getInt("selectedTab");

		// Index 2 is the bookmarks tab. Only while it is selected is its list rebuilt at once;
		// otherwise the change shows when the tab is next built.
		if (curTab == 2)
		{
			restoreSelectedTab();
		}
	}


	@Override
	public void onBookmarksChanged()
	{
		onBookmarkChanged();
	}


	@Override
	public void showMenu()
	{
		openOptionsMenu();
	}


	@Override
	public void onStateChanged(Bundle bundle)
	{
		// Replaces searchState as a whole with the fragment's Bundle.
		navState.putBundle("searchState", bundle);
	}


	/**
	 * Only documents and articles are pushed, so only they are popped. From the bookmark editor,
	 * the top entry is still the document shown before it, and restoreRightFrame shows it again.
	 */
	@Override
	public void onBack()
	{
		// Drop the shown document or article from the history
		if (navState.getString("rightFrameClass").equals(DocumentFragment.class.getName())
			|| navState.getString("rightFrameClass").equals(AlertArticleFragment.class.getName()))
		{
			historyManager.pop();
		}

		restoreRightFrame();
	}


	/**
	 * Editors and articles go back through onBack. The spelling and result screens return to the
	 * search form with searchState. Alert screens step up one level with alertsState. Any other
	 * class does nothing, and exceptions are swallowed.
	 */
	@Override
	public void dismiss(Fragment fragment)
	{
		try
		{
			if (fragment.getClass() == BookmarkEditFragment.class)
			{
				onBack();
			}
			else if (fragment.getClass() == TocFragment.class)
			{
				// Nothing to do for the table of contents
			}
			else if (fragment.getClass() == SpellingSuggestionsFragment.class)
			{
				launch(SearchFragment.class, navState.getBundle("searchState"));
			}
			else if (fragment.getClass() == ResultFragment.class)
			{
				launch(SearchFragment.class, navState.getBundle("searchState"));
			}
			else if (fragment.getClass() == AlertArticleListFragment.class)
			{
				launch(AlertListFragment.class, navState.getBundle("alertsState"));
			}
			else if (fragment.getClass() == AlertFilterListFragment.class)
			{
				launch(AlertArticleListFragment.class, navState.getBundle("alertsState"));
			}
			else if (fragment.getClass() == AlertArticleFragment.class)
			{
				onBack();
			}
		}
		catch (Exception ex)
		{
		}
	}


	@Override
	public void onConfirmed(String callbackTag, boolean result, Object data)
	{
		// The logout tag comes from onBackPressed; the activity finishes only when the user
		// confirms.
		if (callbackTag.equals("logout") && result)
		{
			finish();
		}
	}


	/**
	 * Keeps the toc tab in step with the document being opened: a positive fxid points it at that
	 * document; otherwise a non-empty docAddress is used; otherwise nothing changes. When the toc
	 * tab is showing, it is switched at once through launch. Otherwise only tocClass and tocState
	 * change, and the tab picks them up the next time it is built.
	 */
	@Override
	public void onDocumentOpening(int fxid, int docId, int offset, String docAddress)
	{
		Bundle rightFrameState = navState.getBundle("rightFrameState");

		// A true suppresstocchange in rightFrameState skips exactly one call and is then reset.
		if (rightFrameState.getBoolean("suppresstocchange"))
		{
			// Skip this change once
			rightFrameState.putBoolean("suppresstocchange", false);
			navState.putBundle("rightFrameState", rightFrameState);
			return;
		}

		boolean tocTabSelected = ((TabHost)findViewById(android.R.id.tabhost)).getCurrentTab() == 0;

		// Example: fxid 12, docId -3, offset -1 produces fxid 12, docid 1, offset 7 in the new toc
		// Bundle.
		if (docId < 0)
			docId = 1;

		if (fxid > 0)
		{
			Bundle b = new Bundle();
			b.putInt("fxid", fxid);
			b.putInt("docid", docId);
			b.putInt("offset", offset == -1 ? 7 : offset);

			if (tocTabSelected)
			{
				launch(TocFragment.class, b);
				return;
			}

			// Update the toc tab for when it is shown next
			navState.putString("tocClass", TocFragment.class.getName());
			navState.putBundle("tocState", b);
			return;
		}

		if (!StringUtils.isEmpty(docAddress))
		{
			Bundle b = new Bundle();
			b.putString("docaddress", docAddress);
			b.putInt("offset", offset == -1 ? 7 : offset);

			if (tocTabSelected)
			{
				launch(TocFragment.class, b);
				return;
			}

			navState.putString("tocClass", TocFragment.class.getName());
			navState.putBundle("tocState", b);
		}
	}


	@Override
	public void onDocumentLoaded(int fxid, int docId, String title, String content)
	{
		if (!LinkResolver.useLocalAssets)
		{
			// Keep the loaded content with the right frame state and its history entry
			Bundle b = navState.getBundle("rightFrameState");
			b.putString("doccontent", content);
			navState.putBundle("rightFrameState", b);

			// The top history entry keeps the content too when it is the document that just
			// loaded. A document shown without a push, as through startScreen, may have none.
			Bundle top = historyManager.peekBundle();
			// The -2 defaults mean a top entry without ids never matches a loaded document.
			// Example: a top entry for fxid 3, docid 1 receives content only from a load of fxid
			// 3, docid 1.
			if (top != null && top.getInt("fxid", -2) == fxid && top.getInt("docid", -2) == docId)
				top.putString("doccontent", content);
		}
	}


	/**
	 * Acts only with local assets. It removes the title from the history and falls back to the
	 * history top if that title is the one shown. It then has the request handler drop the title
	 * from search results. Exceptions are swallowed, and the search tab picks up its new state the
	 * next time it is built.
	 */
	public void onDocumentRemoved(int fxid)
	{
		if (!LinkResolver.useLocalAssets) return;

		try {
			if (LinkResolver.useLocalAssets) {
				// Remove references from back/forward history, in event
				// document is still on stack
				historyManager.restoreExcept(fxid);

				if (navState.getString("rightFrameClass").equals(DocumentFragment.class.getName())) {
					// A missing fxid reads as 0.
					if (navState.getBundle("rightFrameState").getInt("fxid", 0) == fxid) {
						restoreRightFrame();
					}
				}
			}


			if (LinkResolver.useLocalAssets) {
				// Update the search results for the removed document
				int removeResult = LinkResolver.instance.requestHandler.removeTitle(fxid);

				// With REMOVED, the handler's remaining results become the search tab's state.
				// With NO_RESULTS, the tab resets to an empty search form. Any other code leaves
				// the search state unchanged.
				if (removeResult == ResultCode.REMOVED) {

					Bundle bundle = LinkResolver.instance.requestHandler.saveState();
					navState.putBundle("searchState", bundle);
					navState.putString("searchClass", ResultFragment.class.getName());
				} else if (removeResult == ResultCode.NO_RESULTS) {
					// No documents
					navState.putBundle("searchState", new Bundle());
					navState.putString("searchClass", SearchFragment.class.getName());
				}
			}
		} catch (Exception e) {}
	}


	public void onAllDocumentsRemoved()
	{
		if (LinkResolver.useLocalAssets)
		{
			try
			{
				// Search state, history and the right frame are all cleared together, so no view
				// keeps pointing at a removed title.
				LinkResolver.instance.requestHandler.reset();
				navState.putBundle("searchState", new Bundle());
				navState.putString("searchClass", SearchFragment.class.getName());
				historyManager.clear();
				showDefaultRightFrame();
			}
			catch (Exception e)
			{
			}
		}
	}
	//endregion


	@Override
	public void launch(Class c, Bundle bundle)
	{
		// A null bundle becomes empty, so tab and frame state never store null from here. Activity
		// classes are first mapped to fragment classes; classes not in the map pass through
		// unchanged. The class then chooses the tab, the right frame or an activity. Any other
		// class does nothing.
		if (bundle == null)
			bundle = new Bundle();

		// Convert activity class to fragment class
		if (c == TitleListActivity.class)
		{
			c = TitleListFragment.class;
		}
		else if (c == TocActivity.class)
		{
			c = TocFragment.class;
		}
		else if (c == SearchActivity.class)
		{
			c = SearchFragment.class;
		}
		else if (c == SpellingSuggestionsActivity.class)
		{
			c = SpellingSuggestionsFragment.class;
		}
		else if (c == ResultActivity.class)
		{
			c = ResultFragment.class;
		}
		else if (c == BookmarkListActivity.class)
		{
			c = BookmarkListFragment.class;
		}
		else if (c == BookmarkEditActivity.class)
		{
			c = BookmarkEditFragment.class;
		}
		else if (c == DocumentActivity.class)
		{
			c = DocumentFragment.class;
		}
		else if (c == AlertHomeActivity.class)
		{
			c = AlertListFragment.class;
		}
		else if (c == AlertListActivity.class)
		{
			c = AlertArticleListFragment.class;
		}
		else if (c == AlertFiltersActivity.class)
		{
			c = AlertFilterListFragment.class;
		}
		else if (c == AlertArticleActivity.class)
		{
			c = AlertArticleFragment.class;
		}

		// Save class name and bundle in relevant tab's state
		if ((c == TitleListFragment.class) || (c == TocFragment.class))
		{
			// The Bundle is stored as is, without a clone, and restoreSelectedTab rebuilds the tab
			// even when it is already shown.
			navState.putInt("selectedTab", 0);
			navState.putBundle("tocState", bundle);
			navState.putString("tocClass", c.getName());

			restoreSelectedTab();
		}
		else if ((c == SearchFragment.class) || (c == SpellingSuggestionsFragment.class) || (c == ResultFragment.class))
		{
			navState.putInt("selectedTab", 1);
			navState.putBundle("searchState", bundle);
			navState.putString("searchClass", c.getName());

			restoreSelectedTab();
		}
		else if (c == BookmarkListFragment.class)
		{
			navState.putInt("selectedTab", 2);
			navState.putBundle("bookmarksState", bundle);
			navState.putString("bookmarksClass", c.getName());

			restoreSelectedTab();
		}
		else if ((c == AlertListFragment.class) || (c == AlertArticleListFragment.class) || (c == AlertFilterListFragment.class))
		{
			navState.putInt("selectedTab", 3);
			navState.putBundle("alertsState", bundle);
			navState.putString("alertsClass", c.getName());

			restoreSelectedTab();
		}
		// Handle remaining right frame classes
		else if (c == DocumentFragment.class)
		{
			// pushHistory is true here, so only documents and articles opened through launch go
			// onto the history.
			showDocument(bundle, true);
		}
		else if (c == BookmarkEditFragment.class)
		{
			showBookmarkEdit(bundle);
		}
		else if (c == AlertArticleFragment.class)
		{
			showArticle(bundle, true);
		}
		// Handle task classes
		else if ((c == MedCalcActivity.class) || (c == MySTATRefAccountLoginActivity.class))
		{
			// Request code 1 marks the account login, which onActivityResult checks for.
			int requestCode = (c == MedCalcActivity.class) ? 0 : 1;

			Intent intent = new Intent(this, c);
			intent.putExtras(bundle);
			startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
		}
	}


	/**
	* State
	*/

	@Override
	public void saveState(Bundle outState)
	{
		// Copies each top-level key; the nested Bundles are shared, not copied.
		outState.putAll(navState);
	}


	@Override
	public void restoreState(Bundle bundle)
	{
		// Only stores the Bundle; onCreate adopts it if this was called before its check.
		pendingState = bundle;
	}

	/**
	* StringCallback
	*/


	@Override
	public void onStringReceived(String value)
	{
	}

	/**
	 * ResultCallback
	 */

	@Override
	public void onPageChanged(int resultCode)
	{
		// A result page change was received.
		// If searchState.class == ResultFragment, add to bundle

		if (ResultFragment.class.getName().equals(navState.getString("searchClass")))
		{
			// The page is stored only while the search tab's class is ResultFragment; otherwise
			// the call is ignored.
			Bundle b = navState.getBundle("searchState");
			b.putInt("page", resultCode);
			navState.putBundle("searchState", b);
		}
	}


	/**
	* ScreenCallback
	*/


	@Override
	public void startScreen(Bundle data)
	{
		// The document is shown without a history push, so its entry may be missing from the
		// history.
		showDocument(data, false);
	}


	//
	// region BackPress/ConfirmBack functions
	//

	@Override
	public void onBackPressed()
	{
		// Back never steps through the frame history; it asks whether to log out, and onConfirmed
		// finishes the activity on a yes.
		String message = "Are you sure you want to log out of STAT!Ref and return to the login screen?";

		ConfirmDialog.showConfirm("logout", this, this, "Are you sure?", message, null);
	}

	//
	// endregion
	//

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_SETTINGS:
				Intent intent = new Intent(this, SrPreferenceActivity.class);
				startActivity(intent);
				break;
			default:
				// Items other than settings are passed to the superclass.
				return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		return true;
	}


	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// A long press on the search key does the same as a search request.
			case KeyEvent.KEYCODE_SEARCH:
				onSearchRequested();
				return true;
		}

		return super.onKeyLongPress(keyCode, event);
	}


	@Override
	public void onTabChanged(String tabId)
	{
		try
		{
			// Maps the tag to its index; an unknown tag gives 0. Example: search gives 1.
			int tabIndex = tabId.equals("toc")?0:(tabId.equals("search")?1:(tabId.equals("bookmarks")?2:(tabId.equals("alerts")?3:0)));
			navState.putInt("selectedTab", tabIndex);

			FragmentManager fm = getSupportFragmentManager();

			// restoreSelectedTab() calls onTabChanged() manually
			// when the selected tab doesn't change

			Fragment newFragment = createTabFragment(tabId);
			// The fragment is tagged with tabId, which is the tag onSearchRequested and
			// onActivityResult look up. Any exception leaves the previous tab content in place.
			fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out).replace(
				android.R.id.tabcontent, newFragment, tabId).commit();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Returns true when the target is already shown, so nothing should replace it. For a document,
	 * the ids, address and offset parsed from a URL override the plain keys when the URL is
	 * present; positive ids and a non-empty address win, and the offset is always taken from the
	 * URL's anchor offset. The same override applies to the shown fragment's URL.
	 */
	private boolean isFragmentCurrent(Bundle b, FragmentManager fm)
	{
		Fragment curFrag = fm.findFragmentByTag("document");

		if (curFrag != null)
		{
			if (curFrag.getClass() == DocumentFragment.class && !b.containsKey("articleinfo")) {
				DocumentFragment df = (DocumentFragment)curFrag;

				int targetFxId = b.getInt("fxid", -2);
				int targetDocId = b.getInt("docid", -2);
				String targetDocAddress = b.getString("docaddress");
				// A missing offset reads as 7.
				int targetOffset = b.getInt("offset", 7);
				String targetDocUrl = b.getString("documenturl");
				// Video keys are compared with null treated as empty.
				String targetVideoKey = Utilities.nullToEmpty(b.getString("videokey"));

				if (!StringUtils.isEmpty(targetDocUrl))
				{
					UrlParams up = new UrlParams(targetDocUrl);

					if (up.fxid > 0) targetFxId = up.fxid;
					if (up.docId > 0) targetDocId = up.docId;
					if (!StringUtils.isEmpty(up.docAddress)) targetDocAddress = up.docAddress;
					targetOffset = up.anchorOffset;
				}

				int fxid = df.fxId;
				int docId = df.docId;
				String docAddress = df.docAddress;
				String docUrl = df.documentUrl;
				String videoKey = Utilities.nullToEmpty(df.videoKey);

				if (!StringUtils.isEmpty(docUrl))
				{
					UrlParams up = new UrlParams(docUrl);

					if (up.fxid > 0) fxid = up.fxid;
					if (up.docId > 0) docId = up.docId;
					if (!StringUtils.isEmpty(up.docAddress)) docAddress = up.docAddress;
				}

				// The two fallbacks differ, so two documents with no address never match on
				// address alone. Example: both fxid 5, docid 2, no addresses, same video key
				// matches on ids; fxid 5 against 6 with no addresses compares "cda" with "pda" and
				// fails.
				if (StringUtils.isEmpty(docAddress)) docAddress = "cda";
				if (StringUtils.isEmpty(targetDocAddress)) targetDocAddress = "pda";

				// A match requires both ids equal or the addresses equal, and in either case the
				// same video key.
				if ((((fxid == targetFxId) && (docId == targetDocId)) || docAddress.equals(targetDocAddress))
					&& StringUtils.equalsNullSafe(videoKey, targetVideoKey))
				{
					df.scrollTo(targetOffset);
					return true;
				}

				// On a mismatch, the current scroll position is written into rightFrameState
				// before the document is replaced. When the document was shown with a push, that
				// Bundle is also its history entry, so the entry keeps the position.
				int currentOffset = df.getScrollOffset();

				if (currentOffset >= 0)
				{
					// Remember the current scroll position in the right frame state
					Bundle bundle = navState.getBundle("rightFrameState");

					if (bundle != null)
					{
						bundle.putInt("scrolloffsetoverride", currentOffset);
					}
				}
			}
			else if (curFrag.getClass() == AlertArticleFragment.class && b.containsKey("articleinfo")){
				AlertArticleFragment df = (AlertArticleFragment)curFrag;

				AlertArticle ai1 = (AlertArticle)b.getSerializable("articleinfo");
				AlertArticle ai2 = df.articleInfo;

				// A target with a null articleinfo counts as current, so nothing is shown for it.
				if (ai1 == null) return true;

				// Two articles are the same only if all six text fields and the rank match.
				if (StringUtils.equalsNullSafe(ai1.articleId, ai2.articleId) &&
					StringUtils.equalsNullSafe(ai1.date, ai2.date) &&
					StringUtils.equalsNullSafe(ai1.title, ai2.title) &&
					StringUtils.equalsNullSafe(ai1.journal, ai2.journal) &&
					StringUtils.equalsNullSafe(ai1.category, ai2.category) &&
					StringUtils.equalsNullSafe(ai1.subject, ai2.subject) &&
					ai1.rank == ai2.rank
					)
					return true;
			}
		}

		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This acts only on a login's RESULT_FIRST_USER while the alerts tab shows an alert list.
		// A push request enables push if the profile is logged in. Otherwise the filters open on
		// the next resume.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_FIRST_USER)
			{
				try
				{
					TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
					int curIndex = tabHost.getCurrentTab();

					boolean isAlertFragment = curIndex == 3;

					if (isAlertFragment)
					{
						FragmentManager fm = getSupportFragmentManager();
						// Found by the current tab's tag, which onTabChanged used when placing the
						// fragment.
						Fragment f = fm.findFragmentByTag(tabHost.getCurrentTabTag());

						if (f != null && f instanceof AlertArticleListFragment) {
							AlertArticleListFragment alf = (AlertArticleListFragment) f;

							// Push is enabled only when the result asks for it with toenablepush
							// and the server config reports a profile.
							if (data != null && data.getBooleanExtra("toenablepush", false)) {
								if (LinkResolver.instance.serverConfig.hasProfile) {
									alf.enablePush();
								} else {
									Utilities.showAlert(this, "Internal application error: Not logged in to profile");
								}
							} else {
								// Show the alert filters on resume
								pendingAlertFilters = true;
							}
						}
					}
				}
				catch (Exception x)
				{

				}
			}
		}
	}
}
