/*
 * Each accessor reads a system property on every call, so a change made with System.setProperty
 * takes effect at once; the two flags are on only for the exact string "true".
 */
package com.wm.ff.parse;

/**
 * Settings are Java system properties, read on each call.
 */
public class Config
{
    public static String getProperty( String name, String defaultValue )
    {
        return System.getProperty( name, defaultValue );
    }

    public static boolean like46Extractors( )
    {
        return "true".equals( getProperty( "like46Extractors", "false" ) );
    }

    public static boolean makeNoID46Compatible( )
    {
        return "true".equals( getProperty( "makeNoID46Compatible", "false" ) );
    }

    public static String getCRLFforDisplay( )
    {
        return getProperty( "CRLFforDisplay", "\r\n" );
    }
}
