package inferno.data2;

/**
 * Tag interface
 *
 */
public interface IAnimSrc {

}
