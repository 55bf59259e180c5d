/*
 * Supplies the rows of the alert article list. Position 0 is a link to configure filters and
 * position 1 is a push-notification checkbox. The remaining positions show the articles of an
 * AlertArticlesResponse, or a single message row when there are none. Every click and check event
 * goes to the owning fragment, which tells views apart by id and reads the article id from the
 * sr_index tag. The fragment's systemId picks the row layout: 1 uses a relative layout with
 * journal and category, and other values use a linear layout with only date and title.
 */
package tds.statref.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import tds.statref.AlertArticleListFragment;
import tds.statref.R;
import tds.statref.TouchInvisibleTextView;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class AlertArticleAdapter extends BaseAdapter
{
    /**
     * The selection is static, so it is shared by every adapter instance. A row is highlighted
     * only when selectedType equals this fragment's systemId and the article id matches, which
     * keeps a selection in one system from marking a row in the other.
     */
    public static String selectedArticleId = "";
    public static int selectedType = -1;

    /**
     * Static, and reassigned by each constructor from the fragment's activity.
     */
    private static LayoutInflater inflater;

    private AlertArticleListFragment fragment;
    private AlertArticlesResponse data;

    public AlertArticleAdapter(AlertArticleListFragment fragment, AlertArticlesResponse data)
    {
        this.fragment = fragment;
        this.data = data;
        inflater = (LayoutInflater)this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount()
    {
        // With no articles, one row is still counted for the "none" message. Zero articles gives 1
        // + 2 = 3 rows, and five articles gives 7.
        int num = this.data.articles.size();
        if (num == 0) num = 1;
        return num + 2;  //Add 2 because there's the first "configure filters..." line (+0) and next is the push checkbox (+1).
    }

    public final Object getItem(int position)
    {
        // Items are identified only by position; getView reads the articles directly.
        return position;
    }

    public final long getItemId(int position)
    {
        return position;
    }

    /**
     * The position is shifted by two, so list position 2 is article 0. Negative indexes select the
     * two fixed rows.
     */
    @SuppressLint("InflateParams")
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        //create the basic layout
        final int articleIndex = i - 2;

        // -2 and -1 are the two fixed rows, built new each time without reusing view.
        if (articleIndex == -2)
        {
            TextView filtersLink = new TextView(this.fragment.getActivity());
            filtersLink.setTextAppearance(this.fragment.getActivity(), android.R.style.TextAppearance_Medium);
            // The id lets the fragment's single click handler recognise the filter link.
            filtersLink.setId(R.id.btnConfigureFilters);
            filtersLink.setText("Tap Here to Configure Filters");
            filtersLink.setOnClickListener(this.fragment);
            filtersLink.setTextColor(Color.BLUE);
            filtersLink.setGravity(Gravity.CENTER_HORIZONTAL);
            // The padding scales with screen density, so the gap looks the same on different
            // screens.
            int paddingV = Utilities.getDensityTenths();
            filtersLink.setPadding(0, paddingV, 0, paddingV);
            filtersLink.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return filtersLink;
        }

        if (articleIndex == -1)
        {
            CheckBox cbPush = new CheckBox(this.fragment.getActivity());
            cbPush.setId(R.id.cbPushNewArticles);
            cbPush.setText("Send me push notifications for new articles");
            // The checked state is set before the listener is attached, so building the row does
            // not report a change to the fragment.
            cbPush.setChecked(this.data.registeredForPush);
            cbPush.setOnCheckedChangeListener(this.fragment);
            cbPush.setTextColor(Color.BLACK);
            int paddV = Utilities.getDensityTenths();
            cbPush.setPadding(cbPush.getPaddingLeft(), cbPush.getPaddingTop() + paddV, cbPush.getPaddingRight(), cbPush.getPaddingBottom() + paddV);
            // The third argument of AbsListView.LayoutParams is the view type, not a weight.
            cbPush.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
            return cbPush;
        }

        // Only position 2 reaches this point when the list is empty, because getCount reports
        // exactly three rows.
        if (this.data.articles.size() == 0)
        {
            TextView lblNone = new TextView(this.fragment.getActivity());
            lblNone.setTextAppearance(this.fragment.getActivity(), android.R.style.TextAppearance_Medium);
            lblNone.setId(R.id.lblNone);

            // A missing filter configuration takes priority. Otherwise systemId 1 gets advice to
            // check every filter type, and other systems get a generic message.
            lblNone.setText(
                    this.data.noFilterSelections ?
                            "No matching articles found because you have not yet configured any filters." :
                            this.fragment.systemId == 1 ?
                                    "No matching articles.  Please scroll the filter configuration page to verify each filter type (Categories, Populations, etc.) has at least one selection." :
                                    "No recent articles match your current filter selections.");

            int paddV = Utilities.getDensityTenths();
            lblNone.setPadding(paddV, paddV, paddV, paddV);
            lblNone.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return lblNone;
        }

        boolean construct = false;

        if (fragment.systemId == 1)
        {
            // A recycled view is reused only if its class is exactly the root class of the
            // expected row layout. Because the fixed rows are a TextView and a CheckBox, they are
            // never rebound as article rows, and a row from the other system's layout is replaced.
            if (view == null || view.getClass() != RelativeLayout.class)
            {
                // Inflating with a null parent is what the lint suppression above covers.
                view = inflater.inflate(R.layout.alert_article_list_row_evidence, null);
                construct = true;
            }
        }
        else if (view == null || view.getClass() != LinearLayout.class)
        {
            view = inflater.inflate(R.layout.alert_article_list_row_tr, null);
            construct = true;
        }

        //get references to the pertinent views
        final TouchInvisibleTextView tivTVDate = (TouchInvisibleTextView) view.findViewById(R.id.dateButton);
        final TouchInvisibleTextView tivTVTitle = (TouchInvisibleTextView) view.findViewById(R.id.titleButton);
        // The journal and category views exist only in the systemId 1 layout. Elsewhere they stay
        // null and are never touched.
        final TouchInvisibleTextView tivTVJournal = this.fragment.systemId != 1 ?
                null :
                (TouchInvisibleTextView) view.findViewById(R.id.journalButton);
        final TouchInvisibleTextView tivTVPrimaryCategory = this.fragment.systemId != 1 ?
                null :
                (TouchInvisibleTextView) view.findViewById(R.id.primaryCategoryButton);

        // Listeners are attached only to freshly inflated rows. Recycled rows keep the ones they
        // already have.
        if (construct)  //assign listeners basically
        {
            view.setOnClickListener(this.fragment);
            tivTVDate.setOnClickListener(this.fragment);
            tivTVTitle.setOnClickListener(this.fragment);

            if (this.fragment.systemId == 1)
            {
                tivTVJournal.setOnClickListener(this.fragment);
                tivTVPrimaryCategory.setOnClickListener(this.fragment);
            }
        }

        //overwrite the contents of the view with the selected or unselected article
        //data... if a field is not set here, it "lingers" with the old data
        if (this.data.articles.size() > articleIndex)
        {
            // A valid index always satisfies the guard above, since getCount covers exactly the
            // articles once the list is non-empty.
            final AlertArticle art = this.data.articles.get(articleIndex);

            String groomedDate;

            try
            {
                // The date is shown as three lines: day of month, month abbreviation, and full
                // year. getMonth is zero-based, and getYear counts from 1900, hence the added
                // 1900.
                Date dt = Utilities.dateFormat().parse(art.date);
                groomedDate = dt.getDate() + "\n" + Utilities.monthAbbreviation(dt.getMonth()) + "\n" + (dt.getYear() + 1900);
            }
            catch (Exception e)
            {
                // Any parse failure, including a null date, falls back to showing the raw date
                // string.
                groomedDate = art.date;
            }

            view.setBackgroundResource(this.fragment.systemId == selectedType && StringUtils.equalsNullSafe(selectedArticleId, art.articleId) ?
                    R.drawable.toc_row_style_selected : R.drawable.toc_row_style);

            // The article id is tagged on the row and on every tappable child, so the fragment can
            // find the article whichever view was tapped.
            view.setTag(R.id.sr_index, art.articleId);
            tivTVDate.setTag(R.id.sr_index, art.articleId);
            tivTVDate.setText(groomedDate);
            tivTVTitle.setTag(R.id.sr_index, art.articleId);
            tivTVTitle.setText(art.title);

            if(this.fragment.systemId == 1)
            {
                tivTVJournal.setTag(R.id.sr_index, art.articleId);
                tivTVJournal.setText(art.journal);
                tivTVPrimaryCategory.setTag(R.id.sr_index, art.articleId);
                tivTVPrimaryCategory.setText(art.category);
            }
        }
        else
        {
            // Only the title is overwritten here, so the other fields keep whatever the recycled
            // view last showed.
            tivTVTitle.setText("out of range");
        }

        return view;
    }
}
