/*
 * Builds object pools on top of the androidx Pools classes by wrapping each one in a
 * ResettingPool. That wrapper makes a new object through a Factory whenever the inner pool is
 * empty, and runs a Resetter on each object that is given back. Poolable objects also have their
 * StateVerifier marked not recycled on acquire and recycled on release. threadSafe() pools
 * Poolable objects with a reset step that does nothing, while threadSafeList() pools ArrayLists
 * that are emptied on release.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * A single instance shared by every pool that has no reset step, whatever its element type.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        public void reset(Object object) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Pools.Pool<T> pool;
        private final Resetter<T> resetter;

        ResettingPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * An empty inner pool returns null, so a fresh object is made instead; either way a
         * Poolable is marked not recycled before it is handed out.
         */
        public T acquire() {
            T instance = this.pool.acquire();
            if (instance == null) {
                instance = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + instance.getClass());
                }
            }
            if (instance instanceof Poolable) {
                ((Poolable) instance).getVerifier().setRecycled(false);
            }
            return instance;
        }

        /**
         * The object is marked and reset before it is offered back, so it is reset even if the
         * inner pool turns it away, and the inner pool's boolean is returned unchanged.
         */
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getVerifier().setRecycled(true);
            }
            this.resetter.reset(instance);
            return this.pool.release(instance);
        }
    }

    private static <T extends Poolable> Pools.Pool<T> wrapWithNoOpResetter(Pools.Pool<T> pool, Factory<T> factory) {
        return wrapPool(pool, factory, noOpResetter());
    }

    private static <T> Pools.Pool<T> wrapPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    /**
     * The unchecked cast holds for any T because the shared resetter never reads its argument.
     */
    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
        return wrapWithNoOpResetter(new Pools.SynchronizedPool<>(size), factory);
    }

    public static <T> Pools.Pool<List<T>> threadSafeList() {
        // Uses a default capacity of 20 lists.
        return threadSafeList(20);
    }

    public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
        return wrapPool(new Pools.SynchronizedPool<>(size), new Factory<List<T>>() {
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            // Clearing on release means every list taken from the pool starts empty.
            public void reset(List<T> object) {
                object.clear();
            }
        });
    }
}
