/*
 * Maps the chat library's user and thread operations onto realtime database reads and writes, and
 * copies the results into DaoCore entities. checkUserAuthenticated reads the signed-in user,
 * starts one loadThread per listed thread, and each of those starts one name read per member.
 * Nested Join counters resolve the outer promise only after every inner read has reported.
 * createThreadWithUsers instead checks the user's threads one read at a time for an exact member
 * match and pushes a new thread when none matches. Every cancelled read goes through rejectOnce,
 * and pending checks keep each deferred from settling twice.
 */
package com.dratelin.weddingapp.FirebasePlugin;

import android.content.Context;
import android.util.Log;

import com.braunster.chatsdk.dao.BThread;
import com.braunster.chatsdk.dao.BUser;
import com.braunster.chatsdk.dao.core.DaoCore;
import com.braunster.chatsdk.network.AbstractNetworkAdapter;
import com.braunster.chatsdk.object.BError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.Defines;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat library's network adapter over the realtime database. Under MessengerTestRoot it uses
 * users/<uid>/meta/name, users/<uid>/threads/<tid> = true and threads/<tid>/users/<uid> = true
 * (plus threads/<tid>/name when the thread was given one), and mirrors what it reads or writes
 * into DaoCore. Every promise is settled from a database callback, so on the main thread.
 */
public class BChatcatNetworkAdapter extends AbstractNetworkAdapter {

    private static final String TAG = "BChatcatNetworkAdapter";

    /**
     * Child names under the messenger root and inside one thread node; the keys on the user side
     * come from Defines instead.
     */
    private static final String THREADS_REF = "threads";
    private static final String THREAD_USERS_REF = "users";
    private static final String THREAD_NAME_REF = "name";

    public BChatcatNetworkAdapter(Context context) {
        super(context);
    }

    /**
     * The DaoCore user whose entity id is the signed-in uid, created on first use. Null when
     * nobody is signed in.
     */
    @Override
    public BUser currentUserModel() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return null;
        }
        // The uid is used as the entity id, which is what lets this user match the ids stored
        // under users/<uid> and threads/<tid>/users.
        return DaoCore.fetchOrCreateEntityWithEntityID(BUser.class, firebaseUser.getUid());
    }

    /**
     * Reads the current user's name and thread ids, then each thread with its users and their
     * names, and resolves with the current user once all of it is in DaoCore.
     */
    @Override
    public Promise<BUser, BError, Void> checkUserAuthenticated() {
        final DeferredObject<BUser, BError, Void> deferred = new DeferredObject<BUser, BError, Void>();
        final BUser currentUser = currentUserModel();
        // This rejection happens synchronously, before any database read, so the caller receives
        // an already-rejected promise.
        if (currentUser == null) {
            deferred.reject(new BError("No user is signed in"));
            return deferred.promise();
        }

        usersRef().child(currentUser.getEntityID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An absent name leaves whatever meta name the DaoCore user already had.
                String name = stringValue(dataSnapshot.child(Defines.DatabaseReferences.MESSENGER_USER_META_REF)
                        .child(Defines.DatabaseReferences.MESSENGER_USER_META_NAME_REF));
                if (name != null) {
                    currentUser.setMetaName(name);
                }

                // Only the keys under users/<uid>/threads are used; their true values are ignored.
                List<String> threadIds = keysOf(dataSnapshot.child(THREADS_REF));
                Log.d(TAG, "user " + currentUser.getEntityID() + " has threads " + threadIds);
                // With zero threads the Join runs its task inside its own constructor, so the
                // promise resolves at once with just the name applied. With three threads it
                // resolves after the third loadThread reports done, in whatever order the reads
                // finish.
                final Join threadsLoaded = new Join(threadIds.size(), new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled read may already have rejected this deferred; the check
                        // stops the late resolve from trying to settle it a second time.
                        if (deferred.isPending()) {
                            deferred.resolve(currentUser);
                        }
                    }
                });
                // All thread reads start together rather than in sequence, and they share the
                // single Join and the single deferred.
                for (String threadId : threadIds) {
                    loadThread(threadId, currentUser, threadsLoaded, deferred);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                rejectOnce(deferred, databaseError);
            }
        });
        return deferred.promise();
    }

    /**
     * Resolves with the current user's thread whose users are exactly the given users, or else
     * with a new thread holding them. A thread's users are compared by entity id.
     */
    @Override
    public Promise<BThread, BError, Void> createThreadWithUsers(final String name, BUser... users) {
        final DeferredObject<BThread, BError, Void> deferred = new DeferredObject<BThread, BError, Void>();
        BUser currentUser = currentUserModel();
        if (currentUser == null) {
            deferred.reject(new BError("No user is signed in"));
            return deferred.promise();
        }
        if (users == null || users.length == 0) {
            deferred.reject(new BError("No users given for the thread"));
            return deferred.promise();
        }

        final List<BUser> threadUsers = new ArrayList<>();
        final Set<String> userIds = new HashSet<>();
        // For users A, A, B the set becomes {A, B} and threadUsers keeps the first A and B, so a
        // duplicate neither appears twice in a new thread nor spoils the set comparison. A null
        // user or one without an id rejects the whole call.
        for (BUser user : users) {
            if (user == null || user.getEntityID() == null) {
                deferred.reject(new BError("A thread user has no entity id"));
                return deferred.promise();
            }
            if (userIds.add(user.getEntityID())) {
                threadUsers.add(user);
            }
        }

        // Only thread ids listed under the current user's own entry are searched, not every thread
        // in the database.
        usersRef().child(currentUser.getEntityID()).child(THREADS_REF).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The search starts at index 0, and each miss starts the next read from inside the
                // previous callback, so reads never overlap.
                findThreadWithUsers(keysOf(dataSnapshot), 0, userIds, new ThreadLookup() {
                    @Override
                    public void onFound(DataSnapshot threadSnapshot) {
                        Log.d(TAG, "thread found: " + threadSnapshot.getKey());
                        // An existing thread is reused under its database key, and its stored name
                        // is kept; the name argument is used only for a new thread.
                        BThread thread = DaoCore.fetchOrCreateEntityWithEntityID(BThread.class, threadSnapshot.getKey());
                        String threadName = stringValue(threadSnapshot.child(THREAD_NAME_REF));
                        if (threadName != null) {
                            thread.setName(threadName);
                        }
                        linkUsers(thread, threadUsers);
                        resolveWhenNamesLoaded(thread, threadUsers, deferred);
                    }

                    @Override
                    public void onNotFound() {
                        // The new thread's writes are not awaited; the promise waits only for the
                        // members' name reads.
                        BThread thread = writeNewThread(name, threadUsers);
                        resolveWhenNamesLoaded(thread, threadUsers, deferred);
                    }

                    @Override
                    public void onError(DatabaseError databaseError) {
                        rejectOnce(deferred, databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                rejectOnce(deferred, databaseError);
            }
        });
        return deferred.promise();
    }

    /*<------------------------------------------------------------------------------------------------->*/
    /* Reads and writes*/
    /*<------------------------------------------------------------------------------------------------->*/

    /**
     * Reads threads/<tid> into DaoCore and the names of its users. A thread id without a thread
     * node counts as loaded.
     */
    private void loadThread(final String threadId, final BUser currentUser, final Join threadsLoaded,
                            final Deferred<BUser, BError, Void> deferred) {
        threadsRef().child(threadId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node still counts toward the Join; otherwise one stale id under the
                // user would leave the promise pending for good.
                if (!dataSnapshot.exists()) {
                    Log.w(TAG, "thread " + threadId + " is listed but missing");
                    threadsLoaded.done();
                    return;
                }
                BThread thread = DaoCore.fetchOrCreateEntityWithEntityID(BThread.class, threadId);
                String threadName = stringValue(dataSnapshot.child(THREAD_NAME_REF));
                if (threadName != null) {
                    thread.setName(threadName);
                }
                List<BUser> threadUsers = new ArrayList<>();
                for (String userId : keysOf(dataSnapshot.child(THREAD_USERS_REF))) {
                    // Members not yet in DaoCore are created by id here, and they get their names
                    // from loadUserNames below.
                    threadUsers.add(DaoCore.fetchOrCreateEntityWithEntityID(BUser.class, userId));
                }
                linkUsers(thread, threadUsers);
                // Listed under the current user, so it is one of its threads either way.
                currentUser.addThread(thread);

                // The thread counts as loaded only after every member's name read finishes, so a
                // two-user thread needs two name callbacks before threadsLoaded.done runs.
                loadUserNames(threadUsers, new Runnable() {
                    @Override
                    public void run() {
                        threadsLoaded.done();
                    }
                }, deferred);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A rejection here never calls done, so the Join does not fire and rejection is
                // the only outcome.
                rejectOnce(deferred, databaseError);
            }
        });
    }

    /** Checks the listed threads one after the other for the first whose user set is userIds. */
    private void findThreadWithUsers(final List<String> threadIds, final int index, final Set<String> userIds,
                                     final ThreadLookup lookup) {
        // Past the last id the search ends as not found; an empty list ends here at once, because
        // index 0 already equals size 0.
        if (index >= threadIds.size()) {
            lookup.onNotFound();
            return;
        }
        threadsRef().child(threadIds.get(index)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The comparison is between sets, so a thread with users {A, B} matches a request
                // for A and B, but not one for A alone or for A, B and C.
                Set<String> threadUserIds = new HashSet<>(keysOf(dataSnapshot.child(THREAD_USERS_REF)));
                if (dataSnapshot.exists() && threadUserIds.equals(userIds)) {
                    lookup.onFound(dataSnapshot);
                } else {
                    findThreadWithUsers(threadIds, index + 1, userIds, lookup);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read ends the whole search; later thread ids are not tried.
                lookup.onError(databaseError);
            }
        });
    }

    /**
     * Writes threads/<tid> (users and a non-empty name) and users/<uid>/threads/<tid> for each
     * user, and returns the thread as put into DaoCore.
     */
    private BThread writeNewThread(String name, List<BUser> threadUsers) {
        // push generates a unique, time-ordered key on the client, so the thread id is known
        // before any write reaches the server.
        DatabaseReference threadRef = threadsRef().push();
        String threadId = threadRef.getKey();
        Log.d(TAG, "creating thread " + threadId);

        // A null or empty name writes no name child and leaves the DaoCore thread's name unset.
        boolean hasName = name != null && !name.isEmpty();
        if (hasName) {
            threadRef.child(THREAD_NAME_REF).setValue(name);
        }
        for (BUser user : threadUsers) {
            // Membership is written on both sides. loadThread reads members from
            // threads/<tid>/users, and findThreadWithUsers lists candidates from
            // users/<uid>/threads.
            threadRef.child(THREAD_USERS_REF).child(user.getEntityID()).setValue(true);
            usersRef().child(user.getEntityID()).child(THREADS_REF).child(threadId).setValue(true);
        }

        BThread thread = DaoCore.fetchOrCreateEntityWithEntityID(BThread.class, threadId);
        if (hasName) {
            thread.setName(name);
        }
        linkUsers(thread, threadUsers);
        return thread;
    }

    private void resolveWhenNamesLoaded(final BThread thread, List<BUser> threadUsers,
                                        final Deferred<BThread, BError, Void> deferred) {
        loadUserNames(threadUsers, new Runnable() {
            @Override
            public void run() {
                // Same guard as in checkUserAuthenticated: a name read that was cancelled may
                // already have rejected the deferred.
                if (deferred.isPending()) {
                    deferred.resolve(thread);
                }
            }
        }, deferred);
    }

    /** Reads users/<uid>/meta/name for each user, then runs whenDone. */
    private void loadUserNames(List<BUser> users, Runnable whenDone, final Deferred<?, BError, Void> deferred) {
        // With no users the Join runs whenDone at once; otherwise whenDone runs after the last
        // name callback.
        final Join namesLoaded = new Join(users.size(), whenDone);
        for (final BUser user : users) {
            usersRef().child(user.getEntityID())
                    .child(Defines.DatabaseReferences.MESSENGER_USER_META_REF)
                    .child(Defines.DatabaseReferences.MESSENGER_USER_META_NAME_REF)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String name = stringValue(dataSnapshot);
                            if (name != null) {
                                user.setMetaName(name);
                            }
                            namesLoaded.done();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled name read rejects the caller's deferred and never calls
                            // done, so whenDone does not run.
                            rejectOnce(deferred, databaseError);
                        }
                    });
        }
    }

    /*<------------------------------------------------------------------------------------------------->*/
    /* Helpers*/
    /*<------------------------------------------------------------------------------------------------->*/

    private static DatabaseReference usersRef() {
        // A new reference is built from the default database instance on every call; nothing is
        // cached.
        return FirebaseDatabase.getInstance().getReference(Defines.DatabaseReferences.MESSENGER_REF)
                .child(Defines.DatabaseReferences.MESSENGER_USERS_REF);
    }

    private static DatabaseReference threadsRef() {
        return FirebaseDatabase.getInstance().getReference(Defines.DatabaseReferences.MESSENGER_REF)
                .child(THREADS_REF);
    }

    /**
     * Links in both directions, so in DaoCore the thread lists the user and the user lists the
     * thread.
     */
    private static void linkUsers(BThread thread, List<BUser> users) {
        for (BUser user : users) {
            thread.addUser(user);
            user.addThread(thread);
        }
    }

    private static List<String> keysOf(DataSnapshot dataSnapshot) {
        List<String> keys = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            keys.add(child.getKey());
        }
        return keys;
    }

    private static String stringValue(DataSnapshot dataSnapshot) {
        // Any stored type is turned into text, so a stored number 5 comes back as "5"; only an
        // absent value gives null.
        Object value = dataSnapshot.getValue();
        return value == null ? null : String.valueOf(value);
    }

    private static void rejectOnce(Deferred<?, BError, Void> deferred, DatabaseError databaseError) {
        // Every cancellation is logged, even when the deferred has already been settled, but only
        // a pending deferred is rejected.
        Log.e(TAG, "database read cancelled: " + databaseError);
        if (deferred.isPending()) {
            // A null error still produces a BError, with the fixed text "cancelled".
            deferred.reject(new BError(databaseError == null ? "cancelled" : databaseError.getMessage()));
        }
    }

    /** Result of findThreadWithUsers. */
    private interface ThreadLookup {
        void onFound(DataSnapshot threadSnapshot);

        void onNotFound();

        void onError(DatabaseError databaseError);
    }

    /** Runs its task once done() has been called count times (at once when count is 0). */
    private static class Join {

        /**
         * Counts down from the constructor's count; whenDone runs when it reaches exactly zero.
         */
        private int pending;
        private final Runnable whenDone;

        Join(int count, Runnable whenDone) {
            this.pending = count;
            this.whenDone = whenDone;
            if (count == 0) {
                whenDone.run();
            }
        }

        void done() {
            pending--;
            // Testing for exactly zero runs whenDone on the last expected call: with count 2, the
            // first done leaves 1 and the second runs the task.
            if (pending == 0) {
                whenDone.run();
            }
        }
    }
}
