package transport.runtime;

/**
 * What an event request says about its event: priority, code, product data and log source.
 */
public final class EventInfo {
  private final int priority;
  /**
   * Boxed, unlike priority, so code and log source may be null.
   */
  private final Integer code;
  private final ProductData productData;
  private final Integer logSource;

  /**
   * Values are kept as given and not checked.
   */
  public EventInfo(int priority, Integer code, ProductData productData, Integer logSource) {
    this.priority = priority;
    this.code = code;
    this.productData = productData;
    this.logSource = logSource;
  }

  public int getPriority() {
    return priority;
  }

  public Integer getCode() {
    return code;
  }

  public ProductData getProductData() {
    return productData;
  }

  public Integer getLogSource() {
    return logSource;
  }

  /**
   * The product an event belongs to.
   */
  public static final class ProductData {
    private final Integer productId;

    public ProductData(Integer productId) {
      this.productId = productId;
    }

    public Integer getProductId() {
      return productId;
    }
  }
}
