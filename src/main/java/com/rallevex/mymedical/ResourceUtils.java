package com.rallevex.mymedical;

import android.content.res.Resources;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for accessing the application resources and generating view IDs
 *
 */
public final class ResourceUtils {

    /** The shared view ID generator. */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Cached on first use from the application context, which must be available before the first
     * call.
     */
    private static Resources resources;

    /** Gets the shared Resources object for the application. */
    public static Resources getResources() {
        if (resources == null) {
            resources = MyMedicalApplication.getAppContext().getResources();
        }

        return resources;
    }

    public static String getString(final int id) {
        return getResources().getString(id);
    }

    public static String[] getStringArray(final int id) {
        return getResources().getStringArray(id);
    }

    public static float getDimensionFloat(final int id) {
        return getResources().getDimension(id);
    }

    public static int getDimensionPixelSize(final int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelOffset(final int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    /** Generates a unique view ID (WARNING: only unique in the current runtime session). */
    public static int generateViewId() {
        // Ids run from 1 to 0x00FFFFFF, staying below the 0x01000000 range. After the top they
        // wrap to 1, so uniqueness holds only until the wrap.
        final int MAX_ID = 0x00FFFFFF;

        int result;

        while (true) {
            result = idCounter.get();
            int newValue = result + 1;
            if (newValue > MAX_ID) {
                newValue = 1;
            }
            // compareAndSet retries when another thread moved the counter between get and set, so
            // two callers never receive the same value before a wrap.
            if (idCounter.compareAndSet(result, newValue)) {
                break;
            }
        }

        return result;
    }
}
