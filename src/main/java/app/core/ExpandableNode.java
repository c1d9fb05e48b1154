/*
 * Keeps a tree of list items where each node knows its parent and children, and works out how many
 * list rows it covers when expanded. TreeAdapter uses getRowCount and getChild to map flat list
 * positions onto this tree. addChild moves a node away from its old parent and refuses to insert a
 * node below itself.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tree node with a lazily created child list; parent links follow addChild, removeChild and
 * clearChildren.
 */
public abstract class ExpandableNode implements MutableListItem {
    private transient Object cache;
    public ArrayList children;
    public boolean expanded;
    private ExpandableNode parent;

    public ExpandableNode() {
        this(null);
    }

    private ExpandableNode(Object unused) {
        super();
        this.cache = null;
    }

    public final void setParent(ExpandableNode newParent) {
        this.parent = newParent;
    }

    /**
     * Unchecked cast: the caller picks the type, and a wrong choice fails only where the result is
     * used.
     */
    public final <T extends ListItem> T getParent() {
        return (T) this.parent;
    }

    /**
     * Creates the list on demand, but any index on an empty list still throws
     * IndexOutOfBoundsException.
     */
    public final <T extends ListItem> T getChild(int index) {
        if(this.children == null) {
            this.children = new ArrayList();
        }

        return (T) this.children.get(index);
    }

    public final int getChildCount() {
        int count;
        if(this.children != null) {
            count = this.children.size();
        }
        else {
            count = 0;
        }

        return count;
    }

    /**
     * Throws IllegalArgumentException for null or for a child not in this node; the removed
     * child's parent link is cleared.
     */
    public final void removeChild(FileItem child) {
        notFound:
        if(child != null) {
            if(this.children == null) {
                break notFound;
            }

            int index = this.children.indexOf(child);
            if(index == -1) {
                break notFound;
            }

            if(this.children == null) {
                this.children = new ArrayList();
            }

            ((MutableListItem)this.children.remove(index)).setParent(null);
            return;
        }

        throw new IllegalArgumentException("child null or not found");
    }

    /**
     * Clears each child's parent link before dropping it, so removed children no longer point back
     * here.
     */
    public final void clearChildren() {
        if(this.children == null) {
            return;
        }

        Iterator it = this.children.iterator();
        while(it.hasNext()) {
            Object child = it.next();
            ((MutableListItem)child).setParent(null);
            it.remove();
        }
    }

    public final void addChild(FileItem child) {
        int isAncestor = 0;
        // The insertion index is the end of the list, minus one when the child is already here,
        // because the child is first removed from this node. Example: with three children
        // including the child, it is removed and reinserted at index 2, the new end.
        int index = (this.children != null ? this.children.size() : 0) - ((child != null && this.children != null && this.children.contains(child)) ? 1 : 0);
        if(child != null) {
            // a node may not be inserted below itself or one of its descendants
            ListItem node = this;
            while(true) {
                if(node == null) {
                    break;
                }

                if(node == child) {
                    isAncestor = 1;
                    break;
                }

                node = node.getParent();
            }

            if(isAncestor == 0) {
                // Detaching goes through the old parent's removeChild, which clears the parent
                // link before this node sets it again.
                if(child.getParent() instanceof MutableListItem) {
                    ((MutableListItem)child.getParent()).removeChild(child);
                }

                child.setParent(this);
                if(this.children == null) {
                    this.children = new ArrayList();
                }

                this.children.add(index, child);
                return;
            }
        }

        throw new IllegalArgumentException("invalid child to insert");
    }

    /**
     * Counts ancestors: a root has depth 0, and a direct child of the root has depth 1.
     */
    public final int getDepth() {
        ListItem node = this.parent;
        int depth;
        for(depth = 0; node != null; ++depth) {
            node = node.getParent();
        }

        return depth;
    }

    public String toString() {
        return null;
    }

    // rows this node takes in the list: itself plus its expanded descendants
    public final int getRowCount() {
        int count = 1;
        // A collapsed node counts only itself, whatever its children. Example: expanded with two
        // collapsed children gives 1 + 1 + 1 = 3.
        if(!this.expanded) {
            return count;
        }

        if(this.children == null) {
            this.children = new ArrayList();
        }

        Iterator it = this.children.iterator();
        count = 1;
        while(it.hasNext()) {
            count += ((ListItem)it.next()).getRowCount();
        }

        return count;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
