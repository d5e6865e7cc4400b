// Stand-in for the Firebase Realtime Database client: the callback for a node's value.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /** Never called by the stand-in, which has no permission rules or network to fail. */
    void onCancelled(DatabaseError databaseError);
}
