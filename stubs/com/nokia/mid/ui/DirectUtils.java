/*
 * 替身：诺基亚 UI API 的 DirectUtils（没有仓库提供该库）。
 * getDirectGraphics 返回一个在给定 Graphics 上作画的 DirectGraphics：
 * 旋转与翻转交给 MIDP 2.0 的 Graphics.drawRegion，半透明多边形画成带透明度的 RGB 图片。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            // Only single manipulation values are mapped; a combined value such as FLIP_HORIZONTAL
            // | ROTATE_90 falls to TRANS_NONE in this stub, whereas Nokia's DirectGraphics accepts
            // flip and rotate combinations.
            switch (manipulation) {
                case ROTATE_90:
                    transform = Sprite.TRANS_ROT270; // 诺基亚按逆时针，MIDP 按顺时针
                    break;
                case ROTATE_180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case ROTATE_270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                                int argbColor) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int w = right - left, h = bottom - top;
            if (w <= 0 || h <= 0) {
                return;
            }
            // 像素中心落在多边形内（奇偶规则）的点取该颜色，其余全透明
            int[] rgb = new int[w * h];
            for (int y = 0; y < h; y++) {
                double py = top + y + 0.5;
                for (int x = 0; x < w; x++) {
                    double px = left + x + 0.5;
                    boolean inside = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                        double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                        if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                            inside = !inside;
                        }
                    }
                    if (inside) {
                        rgb[y * w + x] = argbColor;
                    }
                }
            }
            g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
