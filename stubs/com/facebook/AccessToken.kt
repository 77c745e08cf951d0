// Stand-in for the outside com.facebook.AccessToken: only handed on to GraphRequest.
package com.facebook

class AccessToken
