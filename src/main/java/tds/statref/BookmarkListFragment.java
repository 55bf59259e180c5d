/*
 * Lists the stored bookmarks and opens each one in the document screen after the server has
 * resolved it. A fresh BookmarkAdapter is built on every resume, so edits or deletions made on the
 * edit screen show up on return. Tapping a bookmark row shows a progress dialog and sends a
 * resolve request, and onResult turns the answer into document, offset and optional warning
 * arguments for DocumentActivity. The edit button opens BookmarkEditActivity with the row's index.
 * A confirmed "deleteallbookmarks" request clears the whole store and rebuilds the list.
 */
package tds.statref;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tds.statref.api.RemoteApi;
import tds.statref.api.ResultListener;
import tds.statref.model.BookmarkAdapter;
import tds.statref.model.BookmarkResource;
import tds.statref.model.LinkResolver;
import tds.statref.model.NoteStore;
import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class BookmarkListFragment
       extends ListFragment
       implements View.OnClickListener, ResultListener, NavigatorAware, LauncherAware, ConfirmDialog.ConfirmCallback
{
	Navigator navigator;
	private RemoteApi presenter;
	private LoadingDialog progressDialog;
	private View rootView;
    private Launcher launcher;

	/* --------------------------------------------------------------------- *
	 * private member functions
	 * --------------------------------------------------------------------- */
	
	private void loadBookmarks()
	{
		// The adapter is built from this fragment, which also receives its button clicks.
		setListAdapter(new BookmarkAdapter(this));		
	}
	
	
	private void hideLoading()
	{
	    if(progressDialog != null && progressDialog.isShowing())
	    	progressDialog.dismiss();
	}

	
	/* --------------------------------------------------------------------- *
	 * ConfirmCallback member functions
	 * --------------------------------------------------------------------- */
	@Override
	public final void onConfirmed(String token, boolean yes, Object data)
	{
		final FragmentActivity activity = getActivity();	
		if(activity == null)
			return;
		
		// Only a "yes" for the delete-all token acts; the store is loaded fresh and loses its last
		// record on each pass until it is empty.
		if(yes && token.equals("deleteallbookmarks"))
		{
			final NoteStore bookmarkStore = new NoteStore(activity, LinkResolver.instance.platformName());
			bookmarkStore.loadNotes();
			while(bookmarkStore.notes != null && !bookmarkStore.notes.isEmpty())
				bookmarkStore.deleteNote(bookmarkStore.notes.get(bookmarkStore.notes.size() - 1));
			// The adapter is cleared before the reload, so the list is rebuilt from the now empty
			// store.
			setListAdapter(null);
			loadBookmarks();
		}
	}
	

	/* =============================================================================
	   ResultListener_Interface member functions
	   ============================================================================= */
	@Override
	public final void onResult(ApiMethod method, Resource resource)
	{
		final FragmentActivity activity = getActivity();	
		if(activity == null)
			return;
		
		hideLoading();
		if(method == ApiMethod.ResolveBookmark)
		{
			final BookmarkResource bookmark = (BookmarkResource)resource;
			if(!StringUtils.isEmpty(bookmark.errorMessage))
			{
				Utilities.showToastWithDuration(activity, bookmark.errorMessage, true);	
				return;
			}
			
			String startupMessage = "";
			// The warning about a missing paragraph is sent only with local assets; otherwise
			// "startupdialog" is passed blank.
			if(LinkResolver.useLocalAssets && !bookmark.hasFigure)
				startupMessage = "The title containing this bookmark has been updated. The paragraph originally associated with this bookmark could not be found.";
				
			int fxid = bookmark.fxid;
			int docid = bookmark.docId;
			// The paragraph id is passed to the document screen under the "offset" key.
			int offset = bookmark.paraId;
			
			Bundle bundle = new Bundle();

			bundle.putInt("fxid", fxid);
			bundle.putInt("docid", docid);
			bundle.putInt("offset", offset);
			bundle.putString("startupdialog", startupMessage);
			launcher.launch(DocumentActivity.class, bundle);
		}
	}

	
	@Override
	public final void setLauncher(Launcher launcher) 
	{
		this.launcher = launcher;		
	}
	
	
	@Override
	public final void setNavigator(Navigator navigator) 
	{
		this.navigator = navigator;		
	}
	
	
	@Override
	public final void onFailure(ApiMethod method, Resource resource)
	{
		hideLoading();	
		Utilities.handleMessage(resource, getActivity());
	}

	
	/* =============================================================================
	   View_OnClickListener_Interface member functions
	   ============================================================================= */

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.rlNoteButton)
		{
			// Show progress and resolve the bookmark before opening the document
			final FragmentActivity activity = getActivity();
			if(activity != null)
			{
				hideLoading();
				// Any open dialog is dismissed first, so only one progress dialog is shown;
				// onResult or onFailure closes it.
				progressDialog = LoadingDialog.show(activity, "");
			}
			// The row's note id is stored as a tag under sr_noteid.
			this.presenter.resolveBookmark((String)v.getTag(R.id.sr_noteid));
		}
		else if(v.getId() == R.id.btnEdit)
		{
			// Show the edit screen passing serializable parameter index specifying the bookmark
			Bundle bundle = new Bundle();
			// The row index comes from the sr_index tag, and -1 is sent when that tag does not
			// hold an int.
			bundle.putInt("index", Utilities.getIntOrDefault(v.getTag(R.id.sr_index), -1));
	        launcher.launch(BookmarkEditActivity.class, bundle);
		}
		else if(v.getId() == R.id.btnBack)
		{
			navigator.dismiss(this);
		}
		else if(v.getId() == R.id.ivMenuOpen)
		{
			navigator.showMenu();
		}
	}

	
	/* --------------------------------------------------------------------- *
	 * Fragment member functions
	 * --------------------------------------------------------------------- */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Tracker.track(TrackerConfig.lifecycle);
		
	    // Without a launcher no other screen can be opened, so a login error is shown and an empty
	    // layout returned.
	    if(launcher == null)
    	{
	    	Utilities.showLoginError(getActivity(), null, false);
	    	return new LinearLayout(getActivity());
    	}
		
		// Inflate the layout
	    rootView = inflater.inflate(R.layout.bookmark_list_screen, container, false);
	    
		// Bind controls
	    if(ClientConfig.dualPane)
	    {
	    	// In dual-pane mode the whole top bar is hidden, so back and menu are not bound.
	    	rootView.findViewById(R.id.rlTopBar).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.topBarBottomBorder).setVisibility(View.GONE);
	    }
	    else
	    {
		    ((ImageView)rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
		    ((ImageView)rootView.findViewById(R.id.ivMenuOpen)).setOnClickListener(this);
	    }
		
		// Initialize the presenter
        presenter = new RemoteApi(this);

        // Done!
        return rootView;
	}


	@Override
	public void onPause()
	{
		super.onPause();
		Tracker.track(TrackerConfig.lifecycle);
	    if(rootView == null)
			Utilities.showLoginError(getActivity(), null, false);
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.track(TrackerConfig.lifecycle);
		
		if(rootView == null)
			Utilities.showLoginError(getActivity(), null, false);
		else
		{
			if(ClientConfig.dualPane)
			{
				final Activity activity = getActivity();
				if(activity == null)
					return;
				((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);		
			}
			// The adapter is rebuilt on each resume to pick up changes made on other screens.
			loadBookmarks();
		}
	}
}
