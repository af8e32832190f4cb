/*
 * Declares one callback method that implementers receive with an int task value.
 */
package net.mibetor.hongbao.lib.ystat;

public interface YStatInterface {

    public void didFinishTask(int task);
}
