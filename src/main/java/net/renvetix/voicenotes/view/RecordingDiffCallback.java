/*
 * DiffUtil input that lets the list adapter update only the rows that changed between two
 * snapshots of recording models. A row keeps its identity while its recording id matches, and it
 * is rebound only when RecordingModel.equals reports a difference. Both lists are held by
 * reference, and DiffUtil reads them while it computes.
 */
package net.renvetix.voicenotes.view;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import net.renvetix.voicenotes.RecordingModel;

/**
 * Compares two lists of recordings: the same item by recording id, the same contents by equals.
 */
public class RecordingDiffCallback extends DiffUtil.Callback {
    private final List<RecordingModel> mOldList;
    private final List<RecordingModel> mNewList;

    public RecordingDiffCallback(List<RecordingModel> oldList, List<RecordingModel> newList) {
        mOldList = oldList;
        mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        return mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // A recording that moved from position 3 to position 2 still matches by id, so DiffUtil
        // reports a move rather than a removal plus an insertion.
        return mOldList.get(oldItemPosition).getRecordingId()
                == mNewList.get(newItemPosition).getRecordingId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldList.get(oldItemPosition).equals(mNewList.get(newItemPosition));
    }
}
