/*
 * Stand-in for the NoraGateway application that a release carries: it only keeps running until it
 * is ended. make-release.sh compiles it into NoraGateway_<version>.jar.
 */
package org.jp.illg.nora;

public class NoraGateway {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("NoraGateway stand-in running");
        Thread.sleep(Long.MAX_VALUE);
    }
}
