/*
 * Wraps any non-null object as a cache key: equality and hashing follow the wrapped object, while
 * the disk cache digest is fed the bytes of its toString() text in Key.CHARSET.
 */
package com.bumptech.glide.key;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey(Object object) {
        Preconditions.checkNotNull(object);
        this.object = object;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only the text form reaches the digest, so two objects whose toString() output matches
        // give the same disk key even when equals() says they differ.
        messageDigest.update(object.toString().getBytes(Key.CHARSET));
    }

    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    public int hashCode() {
        return object.hashCode();
    }

    public String toString() {
        return "ObjectKey{object=" + object + '}';
    }
}
