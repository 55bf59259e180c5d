/*
 * Supplies list rows in two modes. One mode is a list of titles with cover images loaded through
 * ImageLoader. The other is one title's table of contents, with an optional header row for its
 * info and image. getCount sets showEmpty, which getView reads, so getView relies on getCount
 * having run for the current data. Footer rows for storage info, moving, deleting and downloading
 * sit at fixed offsets from the end of the count. Every row and button sends clicks to the
 * fragment, which must implement OnClickListener, and OnLongClickListener offline. Each is tagged
 * with its sr_index position so the fragment can identify it.
 */
package tds.statref.imagecache;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tds.statref.R;
import tds.statref.TouchInvisibleTextView;
import tds.statref.model.FileSpec;
import tds.statref.model.FxBundle;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.model.ResourceCache;
import tds.statref.model.StorageHelper;
import tds.statref.model.TitleImage;
import tds.statref.model.TitleInfo;
import tds.statref.model2.ContentType;
import tds.statref.util.StringUtils;

public final class TitleListAdapter extends BaseAdapter {

    /**
     * Written by getCount and read by getView to switch to the single error-message row.
     */
    private boolean showEmpty = false;
    private boolean useTitleLayout;
    private Fragment       fragment;
    /**
     * Non-null only in title-list mode. In local-assets mode the rows come from
     * ResourceCache.getCache() instead.
     */
    private TocInfo        titles;
    private TitleInfo      titleInfo;
    private TitleImage     titleImage;
    private int            titleId         = 0;
    private ImageLoader    imageLoader;
    /**
     * The two setters and the header row synchronize on this object when they touch titleInfo and
     * titleImage.
     */
    private Object         lock            = new Object();
    private boolean        dictionaryMode  = false;
    private boolean        medCalcMode     = false;
    private TocLoader      tocData;
    /**
     * Static, so each constructor replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public TitleListAdapter(Fragment f, TocInfo titleList) {
        fragment        = f;
        useTitleLayout  = true;
        this.titles     = titleList;
        inflater        = (LayoutInflater) fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Only the title-list mode creates an ImageLoader. In table-of-contents mode it stays
        // null, which cancelImageLoading checks.
        imageLoader     = new ImageLoader(fragment.getActivity().getApplicationContext());
    }

    public TitleListAdapter(Fragment f, TocLoader tl, int titleId, TitleInfo titleInfo, TitleImage tImage) {
        this.titleId    = titleId;
        this.titleInfo  = titleInfo;
        this.titleImage = tImage;
        fragment        = f;
        useTitleLayout  = false;
        tocData         = tl;

        if (LinkResolver.useLocalAssets) {
            // Without a positive title id, the first entry's tocId is used to look up the cached
            // title.
            int tid = titleId;
            if (tid <= 0 && tl.entries.size() > 0) {
                tid = tl.entries.get(0).tocId;
            }

            if (tid > 0 && tl.entries.size() > 0) {
                TitleEntry te = ResourceCache.getEntry(tid);

                if (te != null) {
                    dictionaryMode  = te.isDictionary;
                    // medCalc mode needs a locked title that matches the configured id, or whose
                    // name contains "medcalc" in any case or "EBMcalc".
                    medCalcMode     = te.isLocked && (te.titleId == LinkResolver.medCalcTitleId || te.titleName.toLowerCase(Locale.US).contains("medcalc") || te.titleName.contains("EBMcalc"));
                }
            }
        } else {
            // Online, only the id decides medCalc mode, and dictionary mode stays off.
            if (titleId == LinkResolver.medCalcTitleId) medCalcMode = true;
        }

        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A zero-height blank keeps a footer slot filled when it has nothing to show, so positions
     * still match getCount.
     */
    private TextView createEmptyView() {
        TextView tv = new TextView(fragment.getActivity());
        tv.setText("");
        tv.setHeight(0);
        return tv;
    }

    public final void cancelImageLoading() {
        if (imageLoader != null) {
            // The loader thread ends at its next wait or loop check and is never restarted.
            imageLoader.loaderThread.interrupt();
        }
    }

    public final void setTitleInfo(TitleInfo ti) {
        synchronized (lock) {
            titleInfo = ti;
        }
    }

    public final void setTitleImage(TitleImage tim) {
        synchronized (lock) {
            titleImage = tim;
        }
    }

    @Override
    public final int getCount() {
        showEmpty = false;
        // Uses the same source as getView, so counts and rows agree.
        TocInfo tl = LinkResolver.useLocalAssets && titles != null ? ResourceCache.getCache() : titles;
        if (tl != null) {
            if (tl.entries.size() == 0) {
                showEmpty = true;
                return 1;
            } else {
                // Adds footer rows: 3 with local assets (download all, delete all, delete old), 2
                // when offline is disabled, otherwise 1. For example, 10 local titles give 13
                // rows.
                return tl.entries.size() + (LinkResolver.offlineDisabled ? 2 : (LinkResolver.useLocalAssets ? 3 : 1));
            }
        } else if (titleId > 0) {
            // A positive titleId means a header row at adjusted position -1, before the entries.
            if (tocData.entries.size() == 0) {
                showEmpty = true;
                return 1;
            } else if (LinkResolver.useLocalAssets && (dictionaryMode || medCalcMode)) {
                // Header, one message or button row, and four storage footers. Adjusted positions
                // run -1..4, and position 0 becomes the dictionary message or the medCalc button.
                return 6;
            } else if (!LinkResolver.useLocalAssets && medCalcMode) {
                // Only the header and the medCalc button.
                return 2;
            } else {
                // With 8 local entries the count is 13. Adjusted positions -1..11 hold the header,
                // entries 0..7, storage info at 8, two move buttons at 9 and 10, and delete at 11.
                return tocData.entries.size() + (LinkResolver.useLocalAssets ? 5 : 1);
            }
        } else {
            // No header in this branch, and dictionary or medCalc mode shows a single row.
            if (tocData.entries.size() == 0) {
                showEmpty = true;
                return 1;
            } else {
                if (dictionaryMode) return 1; // dictionary mode shows only one row with the dictionary message
                if (medCalcMode) return 1;
                return tocData.entries.size();
            }
        }
    }

    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TocInfo tl = LinkResolver.useLocalAssets && titles != null ? ResourceCache.getCache() : titles;

        // Depends on showEmpty from the last getCount call. The message comes from whichever
        // source is set.
        if (showEmpty) {
            TextView tvEmpty = new TextView(fragment.getActivity());
            tvEmpty.setPadding(5, 15, 5, 15);
            tvEmpty.setTextSize(20);
            tvEmpty.setBackgroundColor(Color.WHITE);
            tvEmpty.setTextColor(Color.BLACK);

            if (tl != null) {
                tvEmpty.setText(tl.errorMessage);
            } else if (tocData != null) {
                tvEmpty.setText(tocData.errorMessage);
            } else {
                return tvEmpty;
            }
            return tvEmpty;
        }

        int count = getCount();
        boolean offline = LinkResolver.useLocalAssets && tl != null;
        // After this shift the header is -1 and the first entry is 0, and every later check uses
        // the shifted value.
        if (titleId > 0) position--;

        if (position == -1) {

            // A recycled view is reused only when its class is exactly RelativeLayout. Otherwise
            // the header layout is inflated again.
            if (convertView == null || convertView.getClass() != RelativeLayout.class) {
                convertView = inflater.inflate(R.layout.toc_title_info, null);
            }

            synchronized (lock) {
                if (titleInfo != null) {
                    TextView txtTitle        = (TextView)  convertView.findViewById(R.id.txtTitle);
                    TextView txtDescription  = (TextView)  convertView.findViewById(R.id.txtDescription);
                    txtTitle.setText(titleInfo.title);
                    txtDescription.setText(titleInfo.bibliography);
                }

                if (titleImage != null) {
                    ImageView imgTitle = (ImageView) convertView.findViewById(R.id.imgTitle);
                    imgTitle.setImageBitmap(titleImage.image);
                }
            }

            return convertView;
        }

        // Footer checks rely on the adjusted position. With titleId above 0, count minus 5 to
        // minus 2 are the storage-info, move, move and delete rows.
        if (LinkResolver.useLocalAssets && titleId > 0 && position == count - 5) {
            String meta = ResourceCache.getStringResource(titleId);
            if (meta == null) return createEmptyView();

            // The bundle metadata supplies the current storage location and size in bytes.
            FxBundle bundle = new FxBundle(meta);
            TextView txtView = new TextView(fragment.getActivity());
            ContentType loc = bundle.location;
            txtView.setText("This title is using " + StorageHelper.formatByteSize(bundle.size) + " on " + loc.toString() + " storage.");
            txtView.setId(R.id.txtTitleOnStorage);
            txtView.setPadding(0, 6, 0, 6);
            txtView.setBackgroundColor(Color.WHITE);
            return txtView;
        } else if (LinkResolver.useLocalAssets && titleId > 0 && position == count - 2) {
            Button btnDelete = new Button(fragment.getActivity());
            btnDelete.setId(R.id.btnDelete);
            btnDelete.setText("Delete this title");
            btnDelete.setOnClickListener((OnClickListener) fragment);
            btnDelete.setBackgroundResource(R.drawable.custom_button_red);
            btnDelete.setTextColor(Color.WHITE);
            return btnDelete;
        } else if (LinkResolver.useLocalAssets && titleId > 0 && position == count - 4) {
            String meta = ResourceCache.getStringResource(titleId);
            if (meta == null) return createEmptyView();

            FxBundle bundle = new FxBundle(meta);
            Button btnMove  = new Button(fragment.getActivity());
            btnMove.setId(R.id.btnMove1);
            ContentType toStorage;

            // The first move button toggles between Internal and Media. When media is missing, a
            // title on Internal gets a blank row instead.
            if (bundle.location == ContentType.Internal) {
                if (!StorageHelper.isMediaAvailable()) return createEmptyView();
                btnMove.setText("Move to " + ContentType.Media.toString() + " storage");
                toStorage = ContentType.Media;
            } else {
                btnMove.setText("Move to " + ContentType.Internal.toString() + " storage");
                toStorage = ContentType.Internal;
            }

            // Both tags tell the fragment the source and destination of the move.
            btnMove.setTag(R.id.tagToStorage, toStorage);
            btnMove.setTag(R.id.tagFromStorage, bundle.location);
            btnMove.setOnClickListener((OnClickListener) fragment);
            return btnMove;
        } else if (LinkResolver.useLocalAssets && titleId > 0 && position == count - 3) {
            String meta = ResourceCache.getStringResource(titleId);
            if (meta == null) return createEmptyView();

            FxBundle bundle = new FxBundle(meta);
            Button btnMove  = new Button(fragment.getActivity());
            btnMove.setId(R.id.btnMove2);
            ContentType toStorage;

            // The second button offers Media for a title on Secondary, otherwise Secondary when it
            // is available. A title on Internal with both available therefore shows Move to Media
            // and Move to Secondary.
            if (bundle.location == ContentType.Secondary) {
                if (!StorageHelper.isMediaAvailable()) return createEmptyView();
                btnMove.setText("Move to " + ContentType.Media.toString() + " storage");
                toStorage = ContentType.Media;
            } else {
                if (!StorageHelper.isSecondaryAvailable()) return createEmptyView();
                btnMove.setText("Move to " + ContentType.Secondary.toString() + " storage (SD Card)");
                toStorage = ContentType.Secondary;
            }

            btnMove.setTag(R.id.tagToStorage, toStorage);
            btnMove.setTag(R.id.tagFromStorage, bundle.location);
            btnMove.setOnClickListener((OnClickListener) fragment);
            return btnMove;
        } else if (tl != null && LinkResolver.useLocalAssets && !LinkResolver.offlineDisabled && position == count - 3) {
            Button btnDownloadAll = new Button(fragment.getActivity());
            btnDownloadAll.setId(R.id.btnDownloadAll);
            btnDownloadAll.setText("Download/Update all titles");
            btnDownloadAll.setOnClickListener((OnClickListener) fragment);
            btnDownloadAll.setBackgroundResource(R.drawable.custom_button_blue);
            btnDownloadAll.setTextColor(Color.WHITE);
            return btnDownloadAll;
        } else if (tl != null && LinkResolver.useLocalAssets && position == count - 2) {
            Button btnDelete = new Button(fragment.getActivity());
            btnDelete.setId(R.id.btnDeleteAll);
            btnDelete.setText("Delete all titles");
            btnDelete.setOnClickListener((OnClickListener) fragment);
            btnDelete.setBackgroundResource(R.drawable.custom_button_red);
            btnDelete.setTextColor(Color.WHITE);
            return btnDelete;
        } else if (tl != null && position == count - 1) {
            // Shown only when getPaths(true) returns any paths. Otherwise a blank row holds the
            // last slot.
            if (FxBundle.getPaths(true).size() > 0) {
                Button btnDelete = new Button(fragment.getActivity());
                btnDelete.setId(R.id.btnDeleteUnauthorized);
                btnDelete.setText("Delete old offline-mode titles");
                btnDelete.setOnClickListener((OnClickListener) fragment);
                btnDelete.setBackgroundResource(R.drawable.custom_button_red);
                btnDelete.setTextColor(Color.WHITE);
                return btnDelete;
            } else {
                return createEmptyView();
            }
        } else {
            // The two row layouts have different root ids, so a recycled view of the other kind is
            // not reused.
            if (useTitleLayout) {
                if (convertView == null || convertView.getId() != R.id.titleListItem) {
                    convertView = inflater.inflate(R.layout.toc_row, null);
                }
            } else {
                if (convertView == null || convertView.getId() != R.id.titleListItemNoImage) {
                    convertView = inflater.inflate(R.layout.toc_row_noimage, null);
                }
            }
        }

        // These modes replace the regular row. Only the table-of-contents constructor can set
        // them, so title lists never take this path.
        if (dictionaryMode) {
            return inflater.inflate(R.layout.toc_row_dictionarymessage, null);
        } else if (medCalcMode) {
            Button btnOpenMedCalc = new Button(fragment.getActivity());
            btnOpenMedCalc.setId(R.id.btnOpenMedCalc);
            btnOpenMedCalc.setText("Open " + fragment.getString(R.string.medcalcTitle));
            btnOpenMedCalc.setOnClickListener((OnClickListener) fragment);
            btnOpenMedCalc.setBackgroundResource(R.drawable.custom_button_blue);
            btnOpenMedCalc.setTextColor(Color.WHITE);
            return btnOpenMedCalc;
        }

        // Setup the row
        convertView.setTag(R.id.sr_index, position);
        convertView.setOnClickListener((OnClickListener)fragment);
        if (offline) convertView.setOnLongClickListener((OnLongClickListener)fragment);

        ImageView directView = (ImageView) convertView.findViewById(R.id.directToDocument);
        if (directView != null) {
            directView.setTag(R.id.sr_index, position);
            directView.setOnClickListener((OnClickListener)fragment);
            if (offline) directView.setOnLongClickListener((OnLongClickListener)fragment);
        }

        // Both row layouts must contain titleButton, because it is used without a null check.
        View buttonView = convertView.findViewById(R.id.titleButton);
        buttonView.setTag(R.id.sr_index, position);
        buttonView.setOnClickListener((OnClickListener)fragment);
        if (offline) buttonView.setOnLongClickListener((OnLongClickListener)fragment);

        String name = "";
        if (tl != null) {
            // A position past the entry list leaves the name empty rather than throwing.
            if (tl.entries.size() > position) {
                TitleEntry te = tl.entries.get(position);
                name = te.titleName;
                if (LinkResolver.useLocalAssets && te.isDictionary) {
                    name += "\n\n(This is your subscription's medical dictionary)";
                } else if (LinkResolver.useLocalAssets && te.isLocked && te.titleName.toLowerCase(Locale.US).equals("medcalc")) {
                    name = fragment.getString(R.string.medcalcTitle);
                }
            }
        } else if (tocData != null) {
            // Indexed without a bounds check. getCount keeps table-of-contents positions within
            // entries.
            name = tocData.entries.get(position).title;
        } else {
            name = "Could not retrieve data from server.";
        }

        // Only an exact Button gets the Button cast. Any other view is treated as a
        // TouchInvisibleTextView.
        if (buttonView.getClass() == Button.class) {
            ((Button)buttonView).setText(name);
        } else {
            ((TouchInvisibleTextView)buttonView).setText(name);
        }

        // Only the title-list layout has the download-detail views, the image and the status
        // icons.
        if (useTitleLayout) {
            TouchInvisibleTextView titleLabel  = (TouchInvisibleTextView) convertView.findViewById(R.id.titleDownloadDetails);
            titleLabel.setTag(R.id.sr_index, position);

            ImageView updateImage = (ImageView) convertView.findViewById(R.id.updateImage);
            updateImage.setTag(R.id.sr_index, position);

            RelativeLayout rlDetails = (RelativeLayout) convertView.findViewById(R.id.rlDownloadDetails);

            ImageView image = (ImageView) convertView.findViewById(R.id.titleImage);
            image.setTag(R.id.sr_index, position);
            image.setOnClickListener((OnClickListener)fragment);
            if (offline) image.setOnLongClickListener((OnLongClickListener)fragment);

            // The title id as a string is the image key. The loader uses it as the cache file name
            // and parses it back to an int for the local bundle.
            int tid = tl.entries.get(position).titleId;
            imageLoader.displayImage(String.valueOf(tid), image);

            if (LinkResolver.useLocalAssets) {
                // The status is computed once and cached, so later rebinds of the same title skip
                // getStatus.
                FileSpec spec = FxDownloader.getCachedStatus(tid);

                if (spec == null) {
                    spec = FxDownloader.getStatus(tid);
                    FxDownloader.setStatus(tid, spec);
                }

                // The label hides when spec.name is empty.
                int titleLabelVisibility = StringUtils.isEmpty(spec.name) ? View.GONE : View.VISIBLE;

                titleLabel.setText(spec.name);
                titleLabel.setVisibility(titleLabelVisibility);
                updateImage.setVisibility(spec.persistent ? View.VISIBLE : View.GONE);

                updateImage.setOnClickListener((OnClickListener)fragment);
                // The details container hides only when both the label and the update icon are
                // hidden.
                rlDetails.setVisibility(updateImage.getVisibility() == View.GONE && titleLabel.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

                ImageView downloadImage = (ImageView) convertView.findViewById(R.id.downloadImage);
                downloadImage.setTag(R.id.sr_index, position);
                downloadImage.setOnClickListener((OnClickListener) fragment);
                if (offline) downloadImage.setOnLongClickListener((OnLongClickListener)fragment);
                // The download icon appears only for readOnly specs.
                downloadImage.setVisibility(spec.readOnly ? View.VISIBLE : View.GONE);
            }
        }

        return convertView;
    }
}
