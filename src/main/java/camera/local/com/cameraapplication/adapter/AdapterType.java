/*
 * Names the five row kinds MineAdapter switches on to choose which extra views a settings row
 * shows.
 */
package camera.local.com.cameraapplication.adapter;

public enum AdapterType {
    NormalType, SelectType, TextType, SwitchType, OtherType
}
