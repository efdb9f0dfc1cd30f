package com.lanvebex.catjsystem.catjsylm;

/**
 * The type of a licence manager; CATLM implements it.
 */
public interface LicenseManager
{
}
