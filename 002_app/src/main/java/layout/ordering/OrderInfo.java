package layout.ordering;

/**
 * The order data of one layering pass, as the caller of the layering hands it in.
 */
public interface OrderInfo {
}
