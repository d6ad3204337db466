package com.sollario.utilities;

/**
 * Small callback interfaces shared by the libraries.
 */
public class Listeners {

    /** Told once whether a piece of work completed or failed. */
    public interface CompleteFailedListener {
        /**
         * Exactly one of complete and failed is called per piece of work.
         */
        void complete();
        void failed();
    }
}
