/* Stand-in for Google Play services' ApiException: a failed call with its status code. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
  final int status;

  public ApiException(int status, String message) {
    super(status + ": " + message);
    this.status = status;
  }

  public int getStatusCode() { return status; }
}
