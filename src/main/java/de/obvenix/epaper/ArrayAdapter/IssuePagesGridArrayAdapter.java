/*
 * Shows the pages of one issue as cards, each with the page thumbnail and a caption of page number
 * and section. The list is held by reference and can be swapped through updateList.
 * onBindViewHolder prefers a cached image file, found under the issue id given to the constructor,
 * over the page's remote URI. Taps on a thumbnail are reported with the adapter position to the
 * listener set through setOnItemClickListener.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

@SuppressWarnings("all")
public class IssuePagesGridArrayAdapter extends RecyclerView.Adapter<IssuePagesGridArrayAdapter.ViewHolder> {

    Context mContext;
    LinkedList<IssuePagesModel> mItemList;
    OnItemClickListener mItemClickListener;
    Picasso picasso;
    private boolean mSmallitems;
    private int mIssueid;

    public IssuePagesGridArrayAdapter(Context mContext, LinkedList<IssuePagesModel> list, boolean smallitems, int issueid) {

        this.mContext = mContext;
        // Stored by reference, so the adapter sees the caller's later changes but shows them only
        // after a notify call.
        this.mItemList = list;

        if (mContext != null) {
            // A failure while building Picasso is swallowed and leaves picasso null, so the pages
            // then show no thumbnails.
            try {
                picasso = new Picasso.Builder(mContext).memoryCache(new LruCache(500)).build();
            } catch (Exception e) {
            }
        }
        mSmallitems = smallitems;
        mIssueid = issueid;
    }


    /**
     * Swaps in the new list and redraws all items; the old list is no longer referenced.
     */
    public void updateList(LinkedList<IssuePagesModel> list) {
        this.mItemList = list;

        this.notifyDataSetChanged();
    }

    @Override
    public IssuePagesGridArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ausgaben_layout, parent, false);
        // Small items are 200 dp wide, and otherwise the item fills the parent; both fill the
        // parent's height.
        if (mSmallitems) {
            v.setLayoutParams(new ViewGroup.LayoutParams(M31Utils.convertDpToPixels(200, mContext), ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IssuePagesGridArrayAdapter.ViewHolder holder, int position) {
        final IssuePagesModel item = mItemList.get(position);

        // In small mode the card wraps its width inside the 200 dp item and gets 2 dp of padding
        // on every side.
        if (mSmallitems) {
            holder.cardview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            holder.cardview.setPadding(M31Utils.convertDpToPixels(2, mContext), M31Utils.convertDpToPixels(2, mContext), M31Utils.convertDpToPixels(2, mContext), M31Utils.convertDpToPixels(2, mContext));
        }

        // For example, pageno 3 with section Sport gives Seite 3, with Sport on the next line.
        holder.textA.setText("Seite " + item.pageno + "\n" + item.pageSection);

        if (picasso != null) {

            try {
                // Looks up this page's cached file under mIssueid. If the file exists it is
                // loaded; otherwise the page's jpegFile URI is loaded. Either way the image is
                // scaled down to the configured maximum width with its aspect ratio kept.
                File f = M31Utils.getCachePictureFile(Uri.parse(item.jpegFile), mContext, mIssueid);
                if (!f.exists()) {
                    picasso.load(Uri.parse(item.jpegFile)).resize(AppConfig.getMaximagesize(mContext), 0).onlyScaleDown().into(holder.previewThumb);
                } else {
                    picasso.load(f).resize(AppConfig.getMaximagesize(mContext), 0).onlyScaleDown().into(holder.previewThumb);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Pages cannot be deleted here, so the delete button of the shared card layout is always
        // hidden.
        holder.loeschenbtn.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }


    // inner class to hold a reference to each item of RecyclerView
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout container;
        TextView textA;
        ImageView previewThumb;
        ImageView loeschenbtn;
        private CardView cardview;

        ViewHolder(View itemView) {
            super(itemView);

            textA = itemView.findViewById(R.id.issue_date_text);
            previewThumb = itemView.findViewById(R.id.issue_preview_image);
            container = itemView.findViewById(R.id.container);
            loeschenbtn = itemView.findViewById(R.id.loeschenbtn);
            cardview = itemView.findViewById(R.id.cardview);
            // Only the thumbnail takes taps, not the whole card.
            previewThumb.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
                // being updated, so listeners should check the position before indexing the list.
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        // Can be set or replaced at any time; while it is null, taps are ignored.
        this.mItemClickListener = itemClickListener;
    }

    // called when the preview image of an item is clicked
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
