/*
 * Receives a request's outcome: the response or error text, plus a success flag.
 */
package se.lanvaza.idrottsrabatten.api;

public interface CallBackListner {
   void callBack(String response, boolean isSuccess);
}
