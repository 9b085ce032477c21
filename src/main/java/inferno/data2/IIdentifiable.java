/*
 * Lets any implementing object report an integer id through one accessor.
 */
package inferno.data2;

public interface IIdentifiable {
    public int getId();
}
