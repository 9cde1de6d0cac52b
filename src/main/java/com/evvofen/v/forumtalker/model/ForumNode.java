/*
 * Represents a tree of forum nodes, each with an int id, an array of names and a list of children,
 * and passes the whole tree through a Parcel.
 */
package com.evvofen.v.forumtalker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumNode implements Parcelable {

    private int id;
    private String[] names;
    private List<ForumNode> children;

    /**
     * names keeps the varargs array as passed, and the child list starts empty.
     */
    public ForumNode(int id, String... name) {
        children = new ArrayList<>();
        this.id = id;
        this.names = name;
    }

    public List<ForumNode> getChildren() {
        return children;
    }

    /**
     * Appends to the existing children. A null list throws from addAll.
     */
    public void addChildren(List<ForumNode> children) {
        this.children.addAll(children);
    }

    public String[] getNames() {
        return names;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return id + ": " + Arrays.asList(names) + "; " + children.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeStringArray(names);
        // writeTypedList calls writeToParcel on each child, so the whole subtree is written depth
        // first.
        dest.writeTypedList(children);
    }

    public static final Creator<ForumNode> CREATOR = new Creator<ForumNode>() {
        @Override
        public ForumNode createFromParcel(Parcel source) {
            int id = source.readInt();
            String[] names = source.createStringArray();
            // The node is built first and its children are added afterwards, following the same
            // order as writeToParcel.
            ForumNode forumNode = new ForumNode(id, names);
            forumNode.addChildren(source.createTypedArrayList(ForumNode.CREATOR));
            return forumNode;
        }

        @Override
        public ForumNode[] newArray(int size) {
            return new ForumNode[size];
        }
    };
}
