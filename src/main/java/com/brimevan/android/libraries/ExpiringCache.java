/*
 * Map from keys to values that lapse a set time after being stored, using either the default
 * lifetime or one given per entry. get and putWithTtl both synchronize on one private lock object.
 */
package com.brimevan.android.libraries;

import java.util.HashMap;

public class ExpiringCache<K, V>
{
	private final Object lock = new Object();
	private long defaultTtlMillis;

	private HashMap<K, CacheEntry<V>> entries;

	public ExpiringCache(long defaultTtlMillis)
	{
		this.defaultTtlMillis = defaultTtlMillis;
		this.entries = new HashMap<K, CacheEntry<V>>();
	}

	public V get(K key)
	{
		V result;
		synchronized (lock)
		{
			CacheEntry<V> entry = entries.get(key);
			// An entry counts only while its expiry is strictly after now. Stored at 5000 with a
			// 1000 ms TTL, it is returned at 5999 but not at 6000.
			if (entry != null && entry.expiresAt > System.currentTimeMillis())
			{
				result = entry.value;
			}
			else
			{
				result = null;
			}
		}
		return result;
	}

	public void put(K key, V value)
	{
		putWithTtl(key, value, defaultTtlMillis);
	}

	public void putWithTtl(K key, V value, long ttlMillis)
	{
		// guard the map against concurrent updates
		synchronized (lock)
		{
			entries.put(key, new CacheEntry<V>(System.currentTimeMillis() + ttlMillis, value));
		}
	}

	private class CacheEntry<V>
	{
		public long expiresAt;
		public V value;

		private CacheEntry(long expiresAt, V value)
		{
			this.expiresAt = expiresAt;
			this.value = value;
		}
	}
}
