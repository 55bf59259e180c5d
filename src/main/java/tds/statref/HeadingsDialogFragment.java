/*
 * Shows a dialog listing the indented titles of a table of contents given as text, and reports the
 * user's choice through TocListener. onCreateView reads the text from saved state or the
 * arguments, builds a TocLoader from it, and fills a ListView with its indented titles; both the
 * row click and the close button call the listener. The text is kept in tocString and saved in
 * onSaveInstanceState under the same key onCreateView reads, so a re-created dialog rebuilds the
 * same list.
 */
package tds.statref;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import tds.statref.imagecache.TocLoader;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

/**
 * Lists table-of-contents titles. It reports the chosen entry's index, or -1 when closed.
 */
public final class HeadingsDialogFragment extends DialogFragment
{
	public static abstract interface TocListener
	{
		public abstract void onTocEntrySelected(int entryIndex);
	}

	/**
	 * Starts empty, so with neither arguments nor saved state the list is built by parseContent
	 * from empty text.
	 */
	private String tocString = "";
	/**
	 * Built anew on every onCreateView; the row click handler reads its entries, so it depends on
	 * onCreateView having run.
	 */
	private TocLoader toc;
	private View view;
	/**
	 * May be null after the no-argument constructor; both click handlers check it before calling.
	 */
	TocListener listener;

	public HeadingsDialogFragment(TocListener listener)
	{
		this.listener = listener;
		// Theme 0 keeps the style's default theme.
		setStyle(STYLE_NO_FRAME, 0);
	}

	/**
	 * For the framework, which re-creates the dialog when its activity is re-created. The listener
	 * is not kept, so the re-created dialog is closed with the back key.
	 */
	public HeadingsDialogFragment()
	{
		this(null);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.screen);
		// Saved state wins over arguments. Both carry the text under "tocstring".
		if (savedInstanceState == null)
		{
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null)
		{
			this.tocString = Utilities.nullToEmpty((String) savedInstanceState
					.getSerializable("tocstring"));
		}
		this.view = inflater.inflate(R.layout.local_toc_screen, container, false);
		// Text containing "<localtoc" goes to the string constructor. Anything else, including
		// empty text, goes through parseContent.
		if ((this.tocString != null) && (this.tocString.contains("<localtoc")))
		{
			this.toc = new TocLoader(this.tocString);
		} else
		{
			this.toc = new TocLoader();
			this.toc.parseContent(this.tocString);
		}
		// The click handler looks up toc.entries by row position, so row i of this adapter is
		// taken to be entry i.
		ArrayAdapter<?> headingsAdapter = new ArrayAdapter<>(
				getActivity(), R.layout.local_toc_row, this.toc.getIndentedTitles());
		ListView lv = (ListView) this.view.findViewById(R.id.listLocalToc);
		lv.setAdapter(headingsAdapter);
		lv.setOnItemClickListener(this.itemClickListener);
		ImageView btnClose = (ImageView) this.view.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this.closeClickListener);
		return this.view;
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		Tracker.trackScreen(TrackerConfig.screen);
		// view is set only in onCreateView; while it is still null, a login error is shown
		// instead.
		if (this.view == null)
		{
			Utilities.showLoginError(getActivity(), null, false);
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		Tracker.trackScreen(TrackerConfig.screen);
		if (this.view == null)
		{
			Utilities.showLoginError(getActivity(), null, false);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Tracker.trackScreen(TrackerConfig.screen);
		// Stored as Serializable to match the getSerializable read in onCreateView.
		outState.putSerializable("tocstring", this.tocString);
	}

	public View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			// Clicks from any view other than the close button are ignored.
			if (v.getId() == R.id.btnClose)
			{
				if (HeadingsDialogFragment.this.listener != null)
				{
					// -1 is reserved for "closed without a choice".
					HeadingsDialogFragment.this.listener.onTocEntrySelected(-1);
				}
			}
		}
	};
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public final void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			// The bounds check guards against a row position with no matching entry in
			// toc.entries.
			if ((position >= 0) && (position < HeadingsDialogFragment.this.toc.entries.size()) && (HeadingsDialogFragment.this.listener != null))
			{
				// The listener gets the entry's own offset field, not the row position.
				int index = (HeadingsDialogFragment.this.toc.entries.get(position)).offset;
				// For example, a click on row 2 whose entry has offset 57 reports 57.
				HeadingsDialogFragment.this.listener.onTocEntrySelected(index);
			}
		}
	};
}
