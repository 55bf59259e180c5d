/*
 * Backs the bookmark list with the notes that NoteStore loads once, when the adapter is built.
 * Each note row routes its clicks back to the owning fragment, which tells notes apart by view
 * tags. The notes show in stored order. When there are two or more notes, a red "delete all"
 * button is appended as a final row, and pressing it asks the fragment's ConfirmDialog for
 * confirmation.
 */
package tds.statref.model;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tds.statref.BookmarkListFragment;
import tds.statref.ConfirmDialog;
import tds.statref.R;

public final class BookmarkAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares the inflater set by the most recent constructor.
     */
    private static LayoutInflater inflater;
    private BookmarkListFragment fragment;
    private NoteStore dataSource;

    public BookmarkAdapter(BookmarkListFragment frag) {
        this.fragment = frag;
        inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataSource = new NoteStore(this.fragment.getActivity(), LinkResolver.platformName());
        this.dataSource.loadNotes();
    }

    // An extra row for the "delete all" button is added when there is more than one bookmark.
    @Override
    public int getCount() {
        int itemCount = this.dataSource.notes.size();
        // For example, 3 notes give 4 rows, and row 3 is the button. A single note gives 1 row and
        // no button.
        if (itemCount > 1) {
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        return this.dataSource.notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View existing, ViewGroup parent) {
        int itemCount = getCount();
        // This mirrors the extra-row rule in getCount: only the last position, and only when a
        // button row exists, builds the button.
        if (itemCount > 1 && position >= itemCount - 1) {
            Button deleteAll = new Button(parent.getContext());
            deleteAll.setText("Delete all bookmarks");
            deleteAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = BookmarkAdapter.this.fragment.getActivity();
                    if (activity != null) {
                        // The "deleteallbookmarks" key is how the fragment identifies this
                        // confirmation when it answers.
                        ConfirmDialog.showConfirm("deleteallbookmarks", BookmarkAdapter.this.fragment, activity, "Are you sure?", "Are you sure you want to delete all your current bookmarks?", null);
                    }
                }
            });
            deleteAll.setBackgroundResource(R.drawable.custom_button_red);
            deleteAll.setTextColor(Color.WHITE);
            return deleteAll;
        }
        View row;
        // A recycled button cannot serve as a note row, so a fresh row layout is inflated instead
        // of reusing it.
        if (existing == null || (existing instanceof Button)) {
            row = inflater.inflate(R.layout.bookmark_list_row, null);
        } else {
            row = existing;
        }
        RelativeLayout rlButton = (RelativeLayout) row.findViewById(R.id.rlNoteButton);
        // The note id tag on the row area and the position tag on the edit button are what the
        // fragment reads in its click handler.
        rlButton.setTag(R.id.sr_noteid, this.dataSource.notes.get(position).noteId);
        rlButton.setOnClickListener(this.fragment);
        ((TextView) row.findViewById(R.id.txtTitle)).setText(this.dataSource.notes.get(position).title);
        TextView bodyView = (TextView) row.findViewById(R.id.txtBody);
        String bodyText = this.dataSource.notes.get(position).body;
        // Long bodies are cut to 97 characters plus "...", so a displayed body is at most 100
        // characters. For example, a 150-character body shows as 97 characters followed by the
        // ellipsis.
        if (bodyText.length() > 100) {
            bodyText = bodyText.substring(0, 97) + "...";
        }
        bodyView.setText(bodyText);
        ImageButton btnEdit = (ImageButton) row.findViewById(R.id.btnEdit);
        btnEdit.setTag(R.id.sr_index, Integer.valueOf(position));
        btnEdit.setOnClickListener(this.fragment);
        return row;
    }
}
