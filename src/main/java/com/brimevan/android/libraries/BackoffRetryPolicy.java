/*
 * Volley retry policy that lengthens the timeout on each retry and gives up once the retry count
 * passes maxRetries. With the defaults (20000 ms, 2 retries, multiplier 1.0), attempts time out
 * after 20000, 40000 and 80000 ms, and the third call to retry throws.
 */
package com.brimevan.android.libraries;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class BackoffRetryPolicy
implements RetryPolicy
{
    private int currentTimeout;
    private int currentRetryCount;
    private final int maxRetries;
    private final float backoffMultiplier;

    public BackoffRetryPolicy()
    {
        this(20000, 2, 1.0f);
    }

    public BackoffRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier)
    {
        this.currentTimeout = initialTimeoutMs;
        this.maxRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    protected boolean hasAttemptsLeft()
    {
        // A count equal to maxRetries still passes, so maxRetries retries are allowed and the next
        // one fails.
        return currentRetryCount <= maxRetries;
    }

    @Override
    public int getCurrentRetryCount()
    {
        return currentRetryCount;
    }

    @Override
    public int getCurrentTimeout()
    {
        return currentTimeout;
    }

    @Override
    public void retry(VolleyError error)
    throws VolleyError
    {
        currentRetryCount++;
        // Adds the timeout times the multiplier, so 1.0 doubles it and 0 keeps it fixed; this also
        // runs on the call that then throws.
        currentTimeout += currentTimeout * backoffMultiplier;
        if (!hasAttemptsLeft())
        {
            throw error;
        }
    }
}
