package com.quadafen.android.player;

import com.quadafen.concurrent.SignallingReference;
import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.util.LinkedList;

/**
 * A utility class used to manage current loading state
 * and a stack of loading states requested and approved.
 */
public class LoadingManager {
    public final SignallingReference<State> currentLoaderState;
    public enum State{
        BUSY("busy"),
        ACTIVE("active")
        ;
        public final String verb;
        State(String verb){
            this.verb = verb;
        }
    }

    /**
     * Class Node creates a dummy node with {@code token} and {@code item}
     * that overrides the equals method where
     * the equality check looks only for the {@code token} value
     */
    public static class Node{
        final State item;
        final Object token;

        public Node(final State item, final Object token) {
            this.item = item;
            this.token = token;
        }

        @Override
        public boolean equals(final Object o) {
            // Equality compares tokens by identity and ignores item, which lets pop search with a
            // null item.
            return this == o || o != null && getClass() == o.getClass() && token == ((Node)o).token;
        }
    }

    private final String TAG = Utils.generateTagFor(this);
    final LinkedList<Node> loadingList= new LinkedList<>();

    public LoadingManager(){
        // The base frame's token is held by no caller. So pop can never remove it, and the peek in
        // pop never sees an empty list.
        loadingList.add(new Node(State.ACTIVE, new Object()));
        currentLoaderState = new SignallingReference<>(State.ACTIVE);
    }

    /**
     * Push a new Object with its loading state
     * @param element Loading state of the object
     * @param token Token that would identify the object
     */
    public void push(final State element, final Object token){
        // Token must be non-null. A token already on the stack is refused and the state stays
        // unchanged.
        PLog.i(TAG, "Token pushed is " + token.toString());
        final Node n = new Node(element, token);
        if(!loadingList.contains(n)){
            loadingList.push(n);
            currentLoaderState.set(n.item);
        }
        else{
            PLog.w(TAG, "Cannot push the Element " + token.toString() +
                    " as it is already present in the stack");
        }
    }

    /**
     * Removes the Object specified by the token from the stack and moves
     * to the next element if any. The stack would always have at least one Node
     * @param token Token specified by the {@code push} call
     */
    public void pop(final Object token){
        final Node n = new Node(null, token);
        if(loadingList.indexOf(n) == -1){
            PLog.e(TAG, "Failed to find loading state frame with token " + token);
        }
        else {
            // Frames pushed above the match are discarded too. With [C, B, A, base], pop(B) drops
            // C and B and the state becomes A's.
            do {
                if (loadingList.pop().equals(n)) {
                    break;
                } else {
                    PLog.e(TAG, "Popped unexpected loading state frame with token " + token);
                }
            } while (true);

            currentLoaderState.set(loadingList.peek().item);
        }
    }
}
