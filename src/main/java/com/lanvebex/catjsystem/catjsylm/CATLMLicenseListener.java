package com.lanvebex.catjsystem.catjsylm;

/**
 * Listener told by the CATLM when the asynchronous check of a license fails.
 */
public interface CATLMLicenseListener
{
    /**
     * Called with the event of the transaction whose check failed.
     *@param event the event holding the failed transaction
     */
    public void checkFailed(CATLMLicenseEvent event);
}
