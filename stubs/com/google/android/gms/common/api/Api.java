// Stand-in for Google Play services' Api (Play services can't be had here): a token naming an API
// that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
