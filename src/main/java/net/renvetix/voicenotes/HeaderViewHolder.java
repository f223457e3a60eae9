/*
 * Holds a list section header with a title and a separator bar, and can collapse the whole row.
 */
package net.renvetix.voicenotes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTitle;
    private final View mSeparatorBar;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        mTitle = itemView.findViewById(R.id.header_title);
        mSeparatorBar = itemView.findViewById(R.id.separator);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public View getSeparatorBar() {
        return mSeparatorBar;
    }

    /**
     * Hiding alone would still reserve space in the RecyclerView, so GONE also sets 0 by 0 layout
     * params; any other value restores full width and content height.
     */
    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
        if (visibility == View.GONE) {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            itemView.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
