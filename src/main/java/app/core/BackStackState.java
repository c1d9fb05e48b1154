/*
 * Flattens a BackStackRecord's linked list of ops into one int array, alongside its transition,
 * name and bread-crumb fields, so the record can go through a Parcel. The first constructor walks
 * the op list twice: once to size the array, once to fill it. restoreRecord reverses the encoding
 * and looks fragments up by index in the manager's fragments list. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

final class BackStackState implements Parcelable {
    public final static Parcelable.Creator<BackStackState> CREATOR = new BackStackStateCreator();
    private int backStackIndex;
    private CharSequence breadCrumbShortTitle;
    private int breadCrumbShortTitleRes;
    private CharSequence breadCrumbTitle;
    private int breadCrumbTitleRes;
    private String name;
    private int[] ops;
    private int transition;
    private int transitionStyle;

    /**
     * Only records with addToBackStack set can be captured; any other record throws after the
     * sizing pass. The manager argument is not read here.
     */
    public BackStackState(FragmentRegistry manager, BackStackRecord record) {
        super();
        int removedTotal = 0;
        BackStackRecord.BackStackOp op = record.head;
        while(op != null) {
            if(op.removed != null) {
                removedTotal += op.removed.size();
            }

            op = op.next;
        }

        // seven ints per op, plus one per removed fragment
        this.ops = new int[(record.numOp * 7) + removedTotal];
        if(record.addToBackStack) {
            int pos = 0;
            op = record.head;
            while(op != null) {
                // Each op is written as cmd, fragment index, four animation ids and removed count,
                // then the removed fragments' indices; i and j just take turns as the write
                // cursor. Example: an op with two removed fragments takes 7 + 2 = 9 slots.
                int i = pos + 1;
                this.ops[pos] = op.cmd;
                int j = i + 1;
                // A null fragment is stored as -1, which restoreRecord turns back into null.
                int fragmentIndex = op.fragment != null ? op.fragment.mIndex : -1;
                this.ops[i] = fragmentIndex;
                i = j + 1;
                this.ops[j] = op.enterAnim;
                j = i + 1;
                this.ops[i] = op.exitAnim;
                i = j + 1;
                this.ops[j] = op.popEnterAnim;
                j = i + 1;
                this.ops[i] = op.popExitAnim;
                int removedCount;
                if(op.removed != null) {
                    removedCount = op.removed.size();
                    i = j + 1;
                    this.ops[j] = removedCount;
                    j = 0;
                    while(j < removedCount) {
                        this.ops[i] = op.removed.get(j).mIndex;
                        ++j;
                        ++i;
                    }
                }
                else {
                    // With no removed list the count slot still gets 0, keeping the seven-int
                    // layout that restoreRecord reads.
                    i = j + 1;
                    this.ops[j] = 0;
                }

                op = op.next;
                // pos now points at the first slot of the next op.
                pos = i;
            }

            this.transition = record.transition;
            this.transitionStyle = record.transitionStyle;
            this.name = record.name;
            this.breadCrumbTitleRes = record.breadCrumbTitleRes;
            this.breadCrumbShortTitleRes = record.breadCrumbShortTitleRes;
            this.breadCrumbTitle = record.breadCrumbTitle;
            this.backStackIndex = record.index;
            this.breadCrumbShortTitle = record.breadCrumbShortTitle;
            return;
        }

        throw new IllegalStateException("Not on back stack");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other.
     */
    public BackStackState(Parcel source) {
        super();
        this.ops = source.createIntArray();
        this.transition = source.readInt();
        this.transitionStyle = source.readInt();
        this.name = source.readString();
        this.breadCrumbTitleRes = source.readInt();
        this.breadCrumbShortTitleRes = source.readInt();
        this.breadCrumbTitle = (CharSequence)TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        this.backStackIndex = source.readInt();
        this.breadCrumbShortTitle = (CharSequence)TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a live record by reading ops in the layout the first constructor produced. Every
     * stored fragment index must still be a valid position in manager.fragments at this point.
     */
    public final BackStackRecord restoreRecord(FragmentRegistry manager) {
        BackStackRecord record = new BackStackRecord(manager);
        int pos = 0;
        while(pos < this.ops.length) {
            BackStackRecord.BackStackOp op = new BackStackRecord.BackStackOp();
            op.cmd = this.ops[pos++];
            int fragmentIndex = this.ops[pos++];
            if(fragmentIndex >= 0) {
                op.fragment = manager.fragments.get(fragmentIndex);
            }
            else {
                op.fragment = null;
            }

            op.enterAnim = this.ops[pos++];
            op.exitAnim = this.ops[pos++];
            op.popEnterAnim = this.ops[pos++];
            op.popExitAnim = this.ops[pos++];
            int removedCount = this.ops[pos++];
            // A count of 0 skips allocating op.removed, so a null list and an empty list captured
            // earlier restore the same way.
            if(removedCount > 0) {
                op.removed = new ArrayList(removedCount);
                int k = 0;
                while(k < removedCount) {
                    op.removed.add(manager.fragments.get(this.ops[pos++]));
                    ++k;
                }
            }

            record.addOp(op);
        }

        record.transition = this.transition;
        record.transitionStyle = this.transitionStyle;
        record.name = this.name;
        record.breadCrumbTitleRes = this.breadCrumbTitleRes;
        // Restored records are always marked as on the back stack, since only such records could
        // be captured.
        record.addToBackStack = true;
        record.breadCrumbShortTitleRes = this.breadCrumbShortTitleRes;
        record.breadCrumbTitle = this.breadCrumbTitle;
        record.index = this.backStackIndex;
        record.breadCrumbShortTitle = this.breadCrumbShortTitle;
        record.bumpBackStackNesting(1);
        return record;
    }

    /**
     * Writes ops first and the short title last, matching the Parcel constructor. Flags are
     * ignored, and the titles go through TextUtils so they keep their CharSequence form.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(this.ops);
        dest.writeInt(this.transition);
        dest.writeInt(this.transitionStyle);
        dest.writeString(this.name);
        dest.writeInt(this.breadCrumbTitleRes);
        dest.writeInt(this.breadCrumbShortTitleRes);
        TextUtils.writeToParcel(this.breadCrumbTitle, dest, 0);
        dest.writeInt(this.backStackIndex);
        TextUtils.writeToParcel(this.breadCrumbShortTitle, dest, 0);
    }
}
