// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {

    private Billboard billboard;
    private Brightness brightness;
    private float viewRange;
    private int interpolationDuration;
    private Transformation transformation;

    public Display(String type) {
        super(type, 0.0, 0.0);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public void setInterpolationDuration(int interpolationDuration) {
        this.interpolationDuration = interpolationDuration;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public enum Billboard {
        CENTER
    }

    /**
     * Unlike Bukkit, this record does not check that both light levels lie between 0 and 15.
     */
    public record Brightness(int blockLight, int skyLight) {
    }
}
