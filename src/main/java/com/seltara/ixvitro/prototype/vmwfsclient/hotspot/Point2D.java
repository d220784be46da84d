/*
 * A contract for a two-dimensional point with X, Y and a scaled form.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

public interface Point2D {
    double getX();

    double getY();

    Point2D scaled();
}
