/*
 * Edits the title and text of one stored bookmark, which is chosen by its index in the note store.
 * The notes are reloaded on each resume and shown in the two text fields, and on pause the field
 * text is written back to the same record unless the bookmark was deleted. Deleting asks for
 * confirmation through ConfirmDialog, which calls back onConfirmed. When local assets are in use,
 * onResume also asks the server to resolve the bookmark once so that its path can be shown. Each
 * change is reported through the BookmarkChangeListener.
 */
package tds.statref;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.BookmarkResource;
import tds.statref.model.LinkResolver;
import tds.statref.model.NoteRecord;
import tds.statref.model.NoteStore;
import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class BookmarkEditFragment
       extends Fragment
       implements View.OnClickListener, ResultListener, NavigatorAware, LauncherAware, ConfirmDialog.ConfirmCallback
{
	/**
	 * The inflated screen; it is null when onCreateView returned the placeholder, and onPause and
	 * onResume check for that case.
	 */
	View bookmarkView;
	NoteStore bookmarkStore;
	BookmarkChangeListener listener;
	Navigator navigator;
	private RemoteApi presenter;
	/**
	 * It is read from the "index" argument or saved state, and -1 means that no valid bookmark was
	 * given.
	 */
	int bookmarkIndex = -1;
	/**
	 * Once set, onPause stops writing the text fields back to the store.
	 */
	boolean deleted = false;
	/**
	 * It holds the resolve request, so the path lookup runs at most once and onDestroy can cancel
	 * it.
	 */
	RequestTask pendingTask = null;
	
	
	/* --------------------------------------------------------------------- *
	 * ConfirmCallback member functions
	 * --------------------------------------------------------------------- */
	@Override
	public final void onConfirmed(String token, boolean yes, Object data)
	{
		// deleted is set before deleting so the coming onPause skips the write-back. The index was
		// checked in onClick before the dialog was shown.
		if(yes)
		{
			deleted = true;
			bookmarkStore.deleteNote(bookmarkStore.notes.get(bookmarkIndex));
	        listener.onBookmarkChanged();
			navigator.dismiss(this);	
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
		
		if(method == ApiMethod.ResolveBookmark)
		{
			// The result is used only with local assets, which is also the only case in which
			// onResume asks for it.
			if(LinkResolver.useLocalAssets)
			{
				final BookmarkResource bookmark = (BookmarkResource)resource;
				if(!StringUtils.isEmpty(bookmark.errorMessage))
				{
					Utilities.showToastWithDuration(activity, bookmark.errorMessage, true);	
					return;
				}		
				
				// A bookmark whose paragraph was not found still gets its path shown after the
				// warning.
				if(!bookmark.hasFigure)
				{
					String startupMessage = "The title containing this bookmark has been updated. The paragraph originally associated with this bookmark could not be found.";
					Utilities.showToastWithDuration(activity, startupMessage, true);				
				}
			
				if(!StringUtils.isEmpty(bookmark.anchor))
				{
					TextView bookmarkPathLabel = (TextView)(bookmarkView.findViewById(R.id.txtPath));
					bookmarkPathLabel.setText("Path to bookmark:\n" + bookmark.anchor);
					bookmarkPathLabel.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	/* --------------------------------------------------------------------- *
	 * Fragment_Interface member functions
	 * --------------------------------------------------------------------- */

	@Override
	public final void setLauncher(Launcher launcher)
	{
	}
	
	
	@Override
	public final void setNavigator(Navigator navigator)
	{
		this.navigator = navigator;
	}


	@Override
	public final void onFailure(ApiMethod method, Resource resource)
	{
		Utilities.handleMessage(resource, getActivity());
	}

	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btnBack)
		{
			navigator.dismiss(this);
		}
		else if(v.getId() == R.id.btnDelete)
		{
			// An index outside the loaded notes is treated as already removed: the flag stops
			// onPause from writing back, listeners are told, and the screen closes without asking.
			if(bookmarkIndex < 0 || bookmarkStore == null || bookmarkStore.notes == null || bookmarkStore.notes.size() <= bookmarkIndex)
			{
				deleted = true;
		        listener.onBookmarkChanged();
				navigator.dismiss(this);	
				return;
			}
	    		    	
			ConfirmDialog.showConfirm("delete", this, getActivity(), "Are you sure?", "Are you sure you want to delete this bookmark?",null);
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
		
		// The listener must be set before the view is created; without it a login error is shown
		// and a blank layout returned.
		if(listener == null)
    	{
	    	Utilities.showLoginError(getActivity(), null, false);
	    	return new LinearLayout(getActivity());
    	}
		
		// Get the parameters
	    if(savedInstanceState == null) 
	    	savedInstanceState = getArguments();
	    // Saved state has priority over the arguments; both use the "index" key that
	    // onSaveInstanceState writes.
	    if(savedInstanceState != null)
			bookmarkIndex = Utilities.getIntOrDefault(savedInstanceState.getSerializable("index"),-1);
	   
	    bookmarkStore = new NoteStore(getActivity(), LinkResolver.instance.platformName());
	    
	    // Inflate the layout
	    bookmarkView = inflater.inflate(R.layout.bookmark_edit_screen, container, false);
        ((Button)bookmarkView.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)bookmarkView.findViewById(R.id.btnDelete)).setOnClickListener(this);
        final ImageView ivMenuOpen = ((ImageView)bookmarkView.findViewById(R.id.ivMenuOpen));
        // The menu button here is bound only in dual-pane mode and hidden otherwise.
        if(ClientConfig.dualPane)
			ivMenuOpen.setOnClickListener(this);
		else
			ivMenuOpen.setVisibility(View.GONE);
        
		// Initialize the presenter
        presenter = new RemoteApi(this);
   
		// Done!
        return bookmarkView;
	}
	
	
	@Override
	public void onDestroy()
	{
		Tracker.track(TrackerConfig.lifecycle);
		// The resolve request, if any, is cancelled when the fragment is destroyed.
		if(pendingTask != null)
			pendingTask.cancel(false);
		super.onDestroy();
	}	


	@Override
	public void onPause()
	{
		super.onPause();
		Tracker.track(TrackerConfig.lifecycle);
	    if(bookmarkView == null)
			Utilities.showLoginError(getActivity(), null, false);
	    else if(!deleted)
	    {
			// Kind of inefficient, but let's just put the text fields into the note and save it back
			if(bookmarkIndex >=0 && bookmarkStore != null && bookmarkStore.notes != null && bookmarkIndex < bookmarkStore.notes.size())
			{
				boolean updated = false;
				final NoteRecord note = bookmarkStore.notes.get(bookmarkIndex);
				final TextView titleField = (TextView)bookmarkView.findViewById(R.id.txtTitle);	
				final TextView bodyField = (TextView)bookmarkView.findViewById(R.id.txtNote);
				final String newTitle = titleField.getText().toString();
				final String newBody = bodyField.getText().toString();
				
				// The note is always saved, but listeners are told only when the text differs; for
				// example, an unchanged title with the body changed from "x" to "y" counts as
				// updated.
				if(!newTitle.equals(note.title) || !newBody.equals(note.body))
					updated = true;
				
				note.title = newTitle;
				note.body = newBody;
				bookmarkStore.saveNote(note);
				if(updated)
					listener.onBookmarkChanged();
			}
	    }
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.track(TrackerConfig.lifecycle);
		if(bookmarkView == null)
			Utilities.showLoginError(getActivity(), null, false);
		else
		{
			// Reload the bookmarks in case they have changed
			bookmarkStore.loadNotes();

			final boolean validIndex = !(bookmarkIndex < 0 || bookmarkStore == null || bookmarkStore.notes == null || bookmarkStore.notes.size() <= bookmarkIndex);
			// With a bad index both fields are disabled and given an error text, and listeners are
			// told so that their lists can refresh.
			if(!validIndex)
			{
				TextView title = ((TextView)bookmarkView.findViewById(R.id.txtTitle));
				title.setText("Invalid Bookmark");
				title.setEnabled(false);
				TextView content = ((TextView)bookmarkView.findViewById(R.id.txtNote));
				content.setText("An error has occurred and this bookmark is unavailable.");
				content.setEnabled(false);
		        listener.onBookmarkChanged();
			}
			else
			{
				// Load title and body
				final NoteRecord note = bookmarkStore.notes.get(bookmarkIndex);
				((TextView)bookmarkView.findViewById(R.id.txtTitle)).setText(note.title);
				((TextView)bookmarkView.findViewById(R.id.txtNote)).setText(note.body);
			}			

			// The path lookup needs a valid index and runs only while no request has been made.
			if(LinkResolver.useLocalAssets && pendingTask == null && validIndex)
			{
				// Resolve the bookmark to show its path
				final NoteRecord note = bookmarkStore.notes.get(bookmarkIndex);
				if(note != null)
					pendingTask = presenter.resolveBookmark(note.noteId);
			}
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		Tracker.track(TrackerConfig.lifecycle);
		savedInstanceState.putSerializable("index", bookmarkIndex);
	}
}
