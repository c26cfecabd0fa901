/*
 * Binds a list of Photo objects to cards, each showing a small thumbnail and a check mark that
 * mirrors the photo's checked flag. The count of checked photos is kept in mTotal. findTotalMark
 * recounts it at construction and whenever a view holder is created, and each tap adjusts it by
 * one. Every change is written to the supplied button's label. A long press opens CameraRollImage
 * for that photo instead. Thumbnails are decoded in two passes: bounds first, then pixels at a
 * sample size from calculateInSampleSize.
 */
package com.valvodor.rain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Held by reference, so flags changed by taps are seen by whoever passed the list in.
     */
    private List<Photo> mListPhoto;
    /**
     * Count of checked photos shown on mMarkButton.
     */
    private int mTotal;
    private Button mMarkButton;

    public RecyclerViewAdapter(Context context, List<Photo> listData, Button markButton) {
        mContext = context;
        mListPhoto = listData;
        mMarkButton = markButton;
        // Starts from flags already set in the list, so preselected photos show in the label
        // before any card is bound.
        mTotal = findTotalMark();
        mMarkButton.setText(String.valueOf(mTotal) + " item selected");
    }

    /** initial viewholder for recycle view**/
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recounts from the list rather than trusting mTotal, so the label follows flags changed
        // outside this adapter.
        mTotal = findTotalMark();
        mMarkButton.setText(String.valueOf(mTotal) + " item selected");
        View view = LayoutInflater.from(mContext).inflate(R.layout.cardview_item_photo, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The sample size only shrinks by whole factors, so the bitmap is near 120x120 but usually
        // not exact.
        Bitmap bm = (decodeSampledBitmapFromUri(mListPhoto.get(position).getFilePath(),120,120));
        holder.photoImage.setImageBitmap(bm);

        // The check mark follows the stored flag, so a freshly bound card shows the saved
        // selection.
        if(mListPhoto.get(position).getChecked()==true){
            holder.photoItemCheck.setVisibility(View.VISIBLE);
            mMarkButton.setText(String.valueOf(mTotal) + " item selected");
        }else{
            holder.photoItemCheck.setVisibility(View.INVISIBLE);
            mMarkButton.setText(String.valueOf(mTotal) + " item selected");
        }

        /**toggle check mark and counter when card view is clicked**/
        holder.cardView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // position is captured at bind time; the listener flips that entry and moves
                // mTotal by one in the same direction.
                if(mListPhoto.get(position).getChecked()==true){
                    mListPhoto.get(position).setChecked(false);
                    holder.photoItemCheck.setVisibility(View.INVISIBLE);
                    mTotal--;
                }else{
                    mListPhoto.get(position).setChecked(true);
                    holder.photoItemCheck.setVisibility(View.VISIBLE);
                    mTotal++;
                }
                mMarkButton.setText(String.valueOf(mTotal) + " item selected");
            }
        });

        /** long click opens the photo in full screen **/
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Intent fullScreenView = new Intent(mContext,CameraRollImage.class);
                fullScreenView.putExtra("FileName", mListPhoto.get(position).getFileName());
                fullScreenView.putExtra("FilePath", mListPhoto.get(position).getFilePath());
                mContext.startActivity(fullScreenView);
                // Returning true consumes the long press, so the tap listener does not also toggle
                // the check.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListPhoto.size();
    }

    /**reduce width & height to avoid OOM in decodeFile()**/
    public Bitmap decodeSampledBitmapFromUri(String photoPath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath,options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared, or the second decodeFile would also read only bounds and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photoPath,options);
    }

    /**reduce width & height to avoid OOM in decodeFile()**/
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Divides the smaller side by its request. Example: 4000x3000 with 120x120 gives
        // round(3000/120)=25, so about 160x120. An image within the request on both sides keeps 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /** count the checked photos **/
    private int findTotalMark(){
        int total = 0;
        int count = mListPhoto.size();
        // An empty list returns 0.
        for(int i=0; i<count; i++){
            if(mListPhoto.get(i).getChecked() == true){
                total++;
            }
        }
        return total;
    }

    /** cardView and other widgets of the layout cardview_item_photo **/
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView photoImage;
        ImageView photoItemCheck;
        CardView cardView;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Holders are never recycled, so each one keeps the listeners bound for its own
            // position.
            setIsRecyclable(false);
            /**get the card view widgets by id**/
            photoImage = (ImageView) itemView.findViewById(R.id.photo_imgage);
            photoItemCheck = (ImageView) itemView.findViewById(R.id.photo_item_check);
            cardView = (CardView) itemView.findViewById(R.id.cardview);
            // onBindViewHolder sets its own click listener on this card, replacing this one once
            // the holder is bound.
            cardView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    getAdapterPosition();
                }
            });
        }
    }
}
