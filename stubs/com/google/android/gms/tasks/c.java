// Stand-in for Play services' OnCompleteListener<T> (com.google.android.gms.tasks).
package com.google.android.gms.tasks;

public interface c<T> {
    /** onComplete */
    void a(g<T> task);
}
