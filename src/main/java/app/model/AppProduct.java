/*
 * Holds one theme app product as plain serializable data: identity, name and description, three
 * thumbnail slots each with a local path plus original and compressed URLs, one QR code, APK
 * version, package, size and location, category and style ids, price, discount terms, tag, creator
 * and creation time. Every accessor reads or writes its field without validation, except
 * getDiscountTitle, which turns an empty title into an empty string. Unset String fields read as
 * null and numeric ones as zero. No serialVersionUID is declared, so adding, removing or retyping
 * a field changes the computed one and older serialized copies stop deserializing.
 */
package app.model;

import com.blankj.utilcode.util.StringUtils;

import java.io.Serializable;

/**
 * 应用（主题应用产品）
 */
public class AppProduct implements Serializable {
    // ID
    private int id;

    // uuid
    private String uuid;

    // 名称
    private String name;

    // 描述
    private String description;

    // 缩略图路径1
    private String thumbnailPath1;

    // 缩略图原始网址1
    private String thumbnailPath1OriginalUrl;

    // 缩略图压缩网址1
    private String thumbnailPath1ThumbnailUrl;

    // 缩略图路径2
    private String thumbnailPath2;

    // 缩略图原始网址2
    private String thumbnailPath2OriginalUrl;

    // 缩略图压缩网址2
    private String thumbnailPath2ThumbnailUrl;

    // 缩略图路径3
    private String thumbnailPath3;

    // 缩略图原始网址3
    private String thumbnailPath3OriginalUrl;

    // 缩略图压缩网址3
    private String thumbnailPath3ThumbnailUrl;

    // 二维码路径1
    private String qrCodePath1;

    // 二维码原始网址1
    private String qrCodePath1OriginalUrl;

    //版本名
    private String versionName;

    //版本号
    private int versionCode;

    //APK路径
    private String apkPath;

    // Apk原始网址
    private String apkPathUrl;

    //APK包名
    private String packageName;

    //大小
    private long size;

    // 类别ID
    private int typeId;

    // 风格ID
    private int styleId;

    //价格
    private float price;

    // 折扣文字标题
    private String discountTitle;

    // 折扣比例
    private float discount;

    // 折扣总量
    private int discountCount;

    // 折扣结束时间
    private String discountDatetimeEnd;

    //标签
    private String tag;

    //发布人的uuid
    private String createUserUuid;

    //创建时间
    private String createDatetime;

    /**
     * Getters
     */
    public String getApkPath() {
        // Returns the stored APK path unchanged; it is null until setApkPath is called, and
        // nothing here checks that this path or apkPathUrl refers to an existing file.
        return apkPath;
    }

    public String getApkPathUrl() {
        return apkPathUrl;
    }

    public String getCreateDatetime() {
        return createDatetime;
    }

    public String getCreateUserUuid() {
        return createUserUuid;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The ratio comes back exactly as set with no range enforced, so values above 1, zero or
     * negative pass through, and this class never applies it to price.
     */
    public float getDiscount() {
        return discount;
    }

    public int getDiscountCount() {
        return discountCount;
    }

    /**
     * The end time is an unparsed string, so its format and whether it has already passed are left
     * to the caller to decide.
     */
    public String getDiscountDatetimeEnd() {
        return discountDatetimeEnd;
    }

    public String getDiscountTitle() {
        // Unlike every other getter here, this one may not return the stored field: whenever
        // StringUtils.isEmpty(discountTitle) is true, an empty string comes back instead.
        if (StringUtils.isEmpty(discountTitle)) {
            // A null or zero-length title both land here, so this getter never yields null; a
            // title made only of spaces has nonzero length and is returned as is below.
            return "";
        } else {
            return discountTitle;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Price is a float, so decimal amounts are approximate: 9.9f is stored as
     * 9.8999996185302734375, which should be rounded when shown or compared.
     */
    public float getPrice() {
        return price;
    }

    public String getQrCodePath1() {
        return qrCodePath1;
    }

    public String getQrCodePath1OriginalUrl() {
        return qrCodePath1OriginalUrl;
    }

    /**
     * Size is a long, so values past Integer.MAX_VALUE (2147483647) are held without overflow.
     */
    public long getSize() {
        return size;
    }

    public int getStyleId() {
        return styleId;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The three thumbnail slots are separate fields rather than an array, so each index has its
     * own path, original URL and compressed URL, and any slot may be null while the others are
     * set.
     */
    public String getThumbnailPath1() {
        return thumbnailPath1;
    }

    public String getThumbnailPath1OriginalUrl() {
        return thumbnailPath1OriginalUrl;
    }

    public String getThumbnailPath1ThumbnailUrl() {
        return thumbnailPath1ThumbnailUrl;
    }

    public String getThumbnailPath2() {
        return thumbnailPath2;
    }

    public String getThumbnailPath2OriginalUrl() {
        return thumbnailPath2OriginalUrl;
    }

    public String getThumbnailPath2ThumbnailUrl() {
        return thumbnailPath2ThumbnailUrl;
    }

    public String getThumbnailPath3() {
        return thumbnailPath3;
    }

    public String getThumbnailPath3OriginalUrl() {
        return thumbnailPath3OriginalUrl;
    }

    public String getThumbnailPath3ThumbnailUrl() {
        return thumbnailPath3ThumbnailUrl;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * The uuid is a String kept apart from the int id; the class does nothing to keep the two
     * consistent.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * The numeric version code and the version name are independent fields; setting one never
     * updates the other.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Setters
     */
    public void setApkPath(String apkPath) {
        // Setters store the argument directly with no null or range check.
        this.apkPath = apkPath;
    }

    public void setApkPathUrl(String apkPathUrl) {
        this.apkPathUrl = apkPathUrl;
    }

    public void setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
    }

    public void setCreateUserUuid(String createUserUuid) {
        this.createUserUuid = createUserUuid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public void setDiscountCount(int discountCount) {
        this.discountCount = discountCount;
    }

    public void setDiscountDatetimeEnd(String discountDatetimeEnd) {
        this.discountDatetimeEnd = discountDatetimeEnd;
    }

    /**
     * Storing null or an empty string here is allowed, because getDiscountTitle normalizes both to
     * an empty string on read.
     */
    public void setDiscountTitle(String discountTitle) {
        this.discountTitle = discountTitle;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setQrCodePath1(String qrCodePath1) {
        this.qrCodePath1 = qrCodePath1;
    }

    public void setQrCodePath1OriginalUrl(String qrCodePath1OriginalUrl) {
        this.qrCodePath1OriginalUrl = qrCodePath1OriginalUrl;
    }

    /**
     * A negative size is accepted as given.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setThumbnailPath1(String thumbnailPath1) {
        this.thumbnailPath1 = thumbnailPath1;
    }

    public void setThumbnailPath1OriginalUrl(String thumbnailPath1OriginalUrl) {
        this.thumbnailPath1OriginalUrl = thumbnailPath1OriginalUrl;
    }

    public void setThumbnailPath1ThumbnailUrl(String thumbnailPath1ThumbnailUrl) {
        this.thumbnailPath1ThumbnailUrl = thumbnailPath1ThumbnailUrl;
    }

    public void setThumbnailPath2(String thumbnailPath2) {
        this.thumbnailPath2 = thumbnailPath2;
    }

    public void setThumbnailPath2OriginalUrl(String thumbnailPath2OriginalUrl) {
        this.thumbnailPath2OriginalUrl = thumbnailPath2OriginalUrl;
    }

    public void setThumbnailPath2ThumbnailUrl(String thumbnailPath2ThumbnailUrl) {
        this.thumbnailPath2ThumbnailUrl = thumbnailPath2ThumbnailUrl;
    }

    public void setThumbnailPath3(String thumbnailPath3) {
        this.thumbnailPath3 = thumbnailPath3;
    }

    public void setThumbnailPath3OriginalUrl(String thumbnailPath3OriginalUrl) {
        this.thumbnailPath3OriginalUrl = thumbnailPath3OriginalUrl;
    }

    public void setThumbnailPath3ThumbnailUrl(String thumbnailPath3ThumbnailUrl) {
        this.thumbnailPath3ThumbnailUrl = thumbnailPath3ThumbnailUrl;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
