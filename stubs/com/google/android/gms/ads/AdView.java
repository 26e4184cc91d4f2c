package com.google.android.gms.ads;

/**
 * Stand-in for the Google mobile ads banner view, which no registry here serves. The project
 * only declares a field of this type.
 */
public class AdView {
}
