/*
 * Binds issues (IssuesModel) to RecyclerView cards that show a first-page thumbnail, a title with
 * the publication date, and state icons. The adapter keeps its own copy of the list, and setList
 * replaces it with a newest-first sorted version. onBindViewHolder sets every card element from
 * the issue and from the constructor flags. Whether AppController reports the issue as loaded
 * decides between a cloud icon and an optional delete button, and the footer flag decides the
 * footer and the supplements button. Clicks on the card, the supplements button and the delete
 * button all go to the IssueDelegate through ItemClickListener, with types 0, 1 and 2.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

@SuppressWarnings("all")
public class IssueGridArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type getItemViewType reports.
     */
    private static final int AUSGABEN_HOLDER_TYP = 0;
    WebResourceError webViewError = null;
    private LinkedList<IssuesModel> issues;
    private AppConfig config;
    private Context context;
    private IssueDelegate mdelegate;
    private SharedPreferences mPref;
    private Picasso picasso;
    private DBConnect mDB;
    /**
     * Set once in the constructor. Together with the loaded state it decides whether the delete
     * button appears.
     */
    private boolean mShowdeletebtn;
    /**
     * Chooses between fixed narrow card sizes and full-width items, both in onCreateViewHolder and
     * in onBindViewHolder.
     */
    private boolean mSmallWidth;
    /**
     * Shows the footer row and is also required for the supplements button to appear.
     */
    private boolean mShowissuefooter;
    private OnFragmentInteractionListener mFragListner;

    public IssueGridArrayAdapter(Context c, LinkedList<IssuesModel> issues, IssueDelegate delegate, boolean showExtra, boolean showdeletebtn, boolean smallWidth, boolean showissuefooter, OnFragmentInteractionListener fraglistner) {
        this.context = c;
        // Copied into a new LinkedList, so later changes to the caller's list do not reach the
        // adapter; only setList updates it.
        this.issues = new LinkedList<>(issues);
        this.mdelegate = delegate;

        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();

        if (c != null) {
            mPref = c.getSharedPreferences("shared", Context.MODE_PRIVATE);
            // Each adapter builds its own Picasso instance with its own memory cache. With a null
            // context picasso stays null and no thumbnails are loaded.
            picasso = new Picasso.Builder(c).memoryCache(new LruCache(500)).build();
        }

        mShowdeletebtn = showdeletebtn;
        mSmallWidth = smallWidth;
        mShowissuefooter = showissuefooter;
        mFragListner = fraglistner;
    }

    /**
     * Replaces the shown issues with the newest pubdate first. The comparator compares the second
     * argument with the first, which reverses the natural order of getPubdate.
     */
    public void setList(LinkedList<IssuesModel> issuesModelLinkedList) {

        //NEWEST DATE TO OLDIEST
        issuesModelLinkedList.sort((model, model1) -> model1.getPubdate().compareTo(model.getPubdate()));


        // The passed list has already been sorted in place, so the caller's list is reordered too.
        // Clearing and refilling keeps this adapter working on its own copy.
        issues.clear();
        issues.addAll(issuesModelLinkedList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return AUSGABEN_HOLDER_TYP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == AUSGABEN_HOLDER_TYP) {
            View v = LayoutInflater.from(context).inflate(R.layout.ausgaben_layout, parent, false);
            // Narrow mode fixes the item width at 210 dp, converted to pixels for the screen
            // density; otherwise the item fills the parent width.
            if (mSmallWidth) {
                v.setLayoutParams(new ViewGroup.LayoutParams(M31Utils.convertDpToPixels(210, context), ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new AusgabenViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.weekli_inserts_layout, parent, false);
            return new WeekliInsertsViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Throws if position is outside the list, so issues may change only together with a notify
        // call.
        IssuesModel item = this.issues.get(position);

        if (holder instanceof AusgabenViewHolder) {
            AusgabenViewHolder hold = (AusgabenViewHolder) holder;
            //SETTINGS

            if (mShowissuefooter) {
                hold.ausgaben_footer_date_offlinestate.setVisibility(View.VISIBLE);
            } else {
                hold.ausgaben_footer_date_offlinestate.setVisibility(View.GONE);
            }

            // A loaded issue hides the cloud icon and shows the delete button (click type 2) only
            // when mShowdeletebtn is set. An issue that is not loaded shows the cloud icon and
            // never the delete button. Every branch sets visibility because the holder may have
            // been recycled from another issue.
            if (AppController.getInstance() != null && AppController.getInstance().isIssueLoaded(item)) {

                hold.cloudicon_edge.setVisibility(View.GONE);
                if (mShowdeletebtn) {

                    hold.loeschenbtn.setVisibility(View.VISIBLE);
                    hold.loeschenbtn.setOnClickListener(new ItemClickListener(2, item, hold.prgring, hold.loeschenbtn));
                } else {
                    hold.loeschenbtn.setVisibility(View.GONE);
                }
            } else {
                hold.cloudicon_edge.setVisibility(View.VISIBLE);
                hold.loeschenbtn.setVisibility(View.GONE);
            }


            // Type 0 is a click anywhere on the card.
            ItemClickListener lisitemClickListener = new ItemClickListener(0, item, hold.prgring, hold.loeschenbtn);
            hold.itemView.setOnClickListener(lisitemClickListener);

            // pubdate is parsed as year-month-day with a time, and the card shows only
            // day.month.year with dots.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat formater2 = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            Date d = null;
            try {
                // A pubdate that fails to parse is only logged, and the title is shown without a
                // date.
                d = formater.parse(item.pubdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Card size in dp is 210 by 297 in narrow mode and 257 by 407 otherwise, each
            // converted to pixels.
            if (mSmallWidth) {
                hold.cardView.setLayoutParams(new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(210, context), M31Utils.convertDpToPixels(297, context)));
            } else {
                hold.cardView.setLayoutParams(new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(257, context), M31Utils.convertDpToPixels(407, context)));
            }

            String title = item.name;
            // For main issues (isBeilage 0), only the text before the first underscore becomes the
            // title; for example, the name Stadtblatt_Nord gives Stadtblatt. Supplements keep the
            // full name. A name made only of underscores splits into an empty array, which gives
            // an empty title.
            if (item.isBeilage == 0 && !item.name.isEmpty()) {
                String[] nameParts = item.name.split("_");
                if (nameParts.length > 0) {
                    title = nameParts[0];
                } else {
                    title = "";
                }
            }
            // The date line is added only when pubdate was parsed.
            hold.textA.setText(d == null ? title : title + "\n" + formater2.format(d));
            // The supplements button appears only when beilagen is not null, not an empty string
            // and not the text [], and the footer is shown. Its click reports type 1.
            if (item.beilagen != null && !item.beilagen.equalsIgnoreCase("[]") && (!item.beilagen.equalsIgnoreCase("")) && mShowissuefooter) {
                hold.beilagen_btn.setOnClickListener(new ItemClickListener(1, item, hold.prgring, hold.loeschenbtn));
                hold.beilagen_btn.setVisibility(View.VISIBLE);
            } else {
                hold.beilagen_btn.setVisibility(View.GONE);
            }

            // Cards of issues that have no pages hide the thumbnail.
            if (item.pages.size() > 0) {

                if (picasso != null) {

                    try {
                        hold.previewThumb.setVisibility(View.VISIBLE);
                        // A cached file for the first page's image is preferred. If no file exists
                        // at that path, the image is loaded from the page's URI instead.
                        File f = M31Utils.getRealCachePictureFile(Uri.parse(item.pages.getFirst().jpegFile), context, item.id);
                        if (!f.exists()) {
                            // Resizing with height 0 keeps the aspect ratio at the configured
                            // maximum width, and onlyScaleDown leaves smaller images at their own
                            // size.
                            picasso.load(Uri.parse(item.pages.getFirst().jpegFile)).resize(AppConfig.getMaximagesize(context), 0).onlyScaleDown().into(hold.previewThumb);
                        } else {
                            picasso.load(f).resize(AppConfig.getMaximagesize(context), 0).onlyScaleDown().into(hold.previewThumb);
                        }
                    } catch (FileNotFoundException e) {
                        // If the cache path cannot be resolved, the thumbnail view is left
                        // unchanged.
                        e.printStackTrace();
                    }
                }

            } else {
                hold.previewThumb.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public int getItemCount() {
        return this.issues.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Holds the card's child views, looked up once when the holder is created.
     */
    public static class AusgabenViewHolder extends RecyclerView.ViewHolder {
        TextView textA;
        ImageView previewThumb;
        LinearLayout container;
        ImageView loadingimage;
        ImageView loeschenbtn;
        ImageView cloudicon_edge;
        ProgressBar prgring;
        LinearLayout ausgaben_footer_date_offlinestate;
        LinearLayout beilagen_btn;
        LinearLayout container_wrapper;
        CardView cardView;

        public AusgabenViewHolder(View itemView) {
            super(itemView);
            textA = itemView.findViewById(R.id.issue_date_text);
            previewThumb = itemView.findViewById(R.id.issue_preview_image);
            container = itemView.findViewById(R.id.container);
            loeschenbtn = itemView.findViewById(R.id.loeschenbtn);
            prgring = itemView.findViewById(R.id.prgring);
            loadingimage = itemView.findViewById(R.id.loadingimage);
            cloudicon_edge = itemView.findViewById(R.id.cloudicon_edge);
            beilagen_btn = itemView.findViewById(R.id.beilagen_btn);
            container_wrapper = itemView.findViewById(R.id.container_wrapper);
            ausgaben_footer_date_offlinestate = itemView.findViewById(R.id.ausgaben_footer_date_offlinestate);
            cardView = itemView.findViewById(R.id.cardview);
        }
    }

    public static class WeekliInsertsViewHolder extends RecyclerView.ViewHolder {
        WebView webview;
        ProgressBar loadingimage;
        RelativeLayout webviewContainer;
        ImageView nowifi_icon;

        public WeekliInsertsViewHolder(View itemView) {
            super(itemView);
            webview = itemView.findViewById(R.id.webview);
            loadingimage = itemView.findViewById(R.id.loadingimage);
            webviewContainer = itemView.findViewById(R.id.webviewContainer);
            nowifi_icon = itemView.findViewById(R.id.nowifi_icon);
        }
    }

    public static class WerbungViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adcontainer;

        public WerbungViewHolder(View itemView) {
            super(itemView);
            adcontainer = itemView.findViewById(R.id.adcontainer);
        }
    }


    /**
     * Ermöglich die Recyclerview-Items klickbar zu machen
     * <p>
     * No.:         0
     * ClickType    Kein Button
     * Des:         Gesamte View
     * <p>
     * No.:         1
     * ClickType    Beilagen
     * Des:         Beilagen button
     * <p>
     * No.:         2
     * ClickType    Loeschen
     * Des:         Loeschen button
     */
    private class ItemClickListener implements View.OnClickListener {
        /**
         * Clicks do nothing while mdelegate is null.
         */
        private Integer mTyp = 0;
        private IssuesModel mIssue;
        private ProgressBar mPrg;
        private ImageView mLoeschenbtn;

        /**
         * typ follows the numbering in the class comment. The progress bar and delete button are
         * handed to the delegate unchanged, together with the issue.
         */
        public ItemClickListener(Integer typ, IssuesModel issue, ProgressBar prgbar, ImageView loesch) {
            mTyp = typ;
            mIssue = issue;
            mPrg = prgbar;
            mLoeschenbtn = loesch;
        }

        @Override
        public void onClick(View v) {
            if (mdelegate != null) {
                mdelegate.onItemClick(mIssue, mTyp, mPrg, mLoeschenbtn);
            }
        }
    }
}
