/*
 * Model definitions come from two sources: a list filled through setData and searched by
 * getModelByNo, and four definitions built in code by getModel. DataBean carries each model's
 * printing parameters; ImageUtils reads its print size, size and oneLength to scale images and
 * compute heights. getLYEneragyList returns a fixed list of values apart from any model.
 */
package com.xyz.yintibao.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Model table. The instance list is searched by getModelByNo, while static getModel builds fixed
 * definitions by key.
 */
public class PrinterModel {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Returns null for a missing or empty list or when nothing matches, and the first match when
     * model numbers repeat. A null argument never matches, but a bean with a null model number
     * throws.
     */
    public DataBean getModelByNo(String modelNo) {
        if (data == null || data.size() == 0) return null;
        for (DataBean bean : data) {
            if (bean.getModelNo().equals(modelNo)) return bean;
        }
        return null;
    }

    /**
     *
     * @param key 打印机型号key
     * @return
     */
    public static DataBean getModel(String key){
        if ("GT01".equals(key)){
            // The arguments are positional, in constructor order: size 2, paper and print width
            // 384, oneLength 8, headName GT01-, MTU change allowed, devdpi 200, image and text
            // speeds 55 and 45, image and text MTU 123 and 83, newCompress on, paperNum 2,
            // interval 4, no SPP, all three energies 12000, hasId true.
            return new DataBean("GT01","",0,2,384,384,8,
                    "GT01-",true,200,55,45,123,
                    83,true,2,4,false,12000,12000,12000,true);
        }else if ("GT02".equals(key)){
            // Same as GT01, except that the name is a single space and all three energies are
            // 8000.
            return new DataBean("GT02"," ",0,2,384,384,8,
                    "GT02-",true,200,55,45,123,
                    83,true,2,4,false,8000,8000,8000,true);
        }else if ("MX02".equals(key)){
            // Same as GT02, except that all three energies are 20000.
            return new DataBean("MX02"," ",0,2,384,384,8,
                    "MX02-",true,200,55,45,123,
                    83,true,2,4,false,20000,20000,20000,true);
        }else if ("MX03".equals(key)){
            // Same as MX02, except that paper and print width are 576.
            return new DataBean("MX03"," ",0,2,576,576,8,
                    "MX03-",true,200,55,45,123,
                    83,true,2,4,false,20000,20000,20000,true);
        }
        // An unknown or null key gives null. Each call builds a new bean, so setters used on one
        // result do not affect later calls.
        return null;
    }

    /**
     * A new list on each call: fourteen entries, seven values each given twice, rising from 5000
     * to 20000.
     */
    public static ArrayList<Integer> getLYEneragyList() {
        ArrayList<Integer> data = new ArrayList<>();
        data.add(5000);
        data.add(5000);
        data.add(7000);
        data.add(7000);
        data.add(9500);
        data.add(9500);
        data.add(12000);
        data.add(12000);
        data.add(15000);
        data.add(15000);
        data.add(18000);
        data.add(18000);
        data.add(20000);
        data.add(20000);
        return data;
    }


    /**
     * Per-model printing parameters, filled entirely through the constructor; most fields also
     * have setters.
     */
    public static class DataBean {
        private String modelNo;
        private String modelName;
        private int model;
        private int size;   //尺寸
        private int paperSize;
        private int printSize;  //真正打印图片的尺寸
        private int oneLength; //每个硬件之间的单位距离
        private int paperNum; //每个打印纸大小匹配硬件的数量
        private String headName; //设备硬件号的前面字段
        private boolean canChangeMTU;
        private int devdpi;
        private int imgPrintSpeed;
        private int textPrintSpeed;
        private int imgMTU;
        private int textMTU;
        private boolean newCompress;
        private boolean useSPP;
        private boolean hasId;
        private int interval;
        private int thinEneragy;
        private int moderationEneragy;
        private int deepenEneragy;

        /**
         * The parameters are not in field order: paperNum and interval come after newCompress, and
         * hasid comes last, so getModel's literals must follow this list.
         */
        public DataBean(String modelNo, String modelName, int model, int size, int paperSize, int printSize,int oneLength, String headName,
                        boolean canChangeMTU, int devdpi, int imgPrintSpeed, int textPrintSpeed, int imgMTU, int textMTU,
                        boolean newCompress, int paperNum, int interval, boolean useSPP, int thinEneragy, int moderationEneragy, int deepenEneragy,boolean hasid) {
            this.modelNo = modelNo;
            this.modelName = modelName;
            this.model = model;
            this.size = size;
            this.paperSize = paperSize;
            this.printSize = printSize;
            this.oneLength = oneLength;
            this.headName = headName;
            this.canChangeMTU = canChangeMTU;
            this.devdpi = devdpi;
            this.imgPrintSpeed = imgPrintSpeed;
            this.textPrintSpeed = textPrintSpeed;
            this.imgMTU = imgMTU;
            this.textMTU = textMTU;
            this.newCompress = newCompress;
            this.paperNum = paperNum;
            this.interval = interval;
            this.useSPP = useSPP;
            this.thinEneragy = thinEneragy;
            this.moderationEneragy = moderationEneragy;
            this.deepenEneragy = deepenEneragy;

            // The parameter is spelled hasid, so the field can be reached without this.
            hasId = hasid;
        }

        public boolean isHasId() {
            return hasId;
        }

        public void setHasId(boolean hasId) {
            this.hasId = hasId;
        }

        public int getThinEneragy() {
            return thinEneragy;
        }

        public int getModerationEneragy() {
            return moderationEneragy;
        }

        public int getDeepenEneragy() {
            return deepenEneragy;
        }

        /**
         * Level 0 gives thin, 1 moderation and 2 deepen; any other value, such as -1 or 3, falls
         * back to moderation.
         */
        public int getEneragy(int l) {
            if (l == 0) {
                return getThinEneragy();
            } else if (l == 1) {
                return getModerationEneragy();
            } else if (l == 2) {
                return getDeepenEneragy();
            } else {
                return getModerationEneragy();
            }
        }

        public int getInterval() {
            return interval;
        }

        public int getImgMTU() {
            return imgMTU;
        }


        public int getTextMTU() {
            return textMTU;
        }

        public void setTextMTU(int textMTU) {
            this.textMTU = textMTU;
        }

        public void setImgMTU(int imgMTU) {
            this.imgMTU = imgMTU;
        }

        public boolean isNewCompress() {
            return newCompress;
        }


        public boolean isUseSPP() {
            return useSPP;
        }

        public void setPaperNum(int paperNum) {
            this.paperNum = paperNum;
        }

        /**
         * fitBitmap scales image width to this value, and getPrintHeight uses it to decide whether
         * to rescale.
         */
        public int getPrintSize() {
            return printSize;
        }

        public void setPrintSize(int printSize) {
            this.printSize = printSize;
        }

        public int getPaperNum() {
            return paperNum;
        }


        public int getImgPrintSpeed() {
            return imgPrintSpeed;
        }

        public void setImgPrintSpeed(int imgPrintSpeed) {
            this.imgPrintSpeed = imgPrintSpeed;
        }

        public int getTextPrintSpeed() {
            return textPrintSpeed;
        }

        public void setTextPrintSpeed(int textPrintSpeed) {
            this.textPrintSpeed = textPrintSpeed;
        }

        public int getDevdpi() {
            return devdpi;
        }

        public void setDevdpi(int devdpi) {
            this.devdpi = devdpi;
        }

        public String getHeadName() {
            return headName;
        }

        public void setHeadName(String headName) {
            this.headName = headName;
        }

        /**
         * ImageUtils divides a bitmap height by this and then by 10 to get print height.
         */
        public int getOneLength() {
            return oneLength;
        }

        public void setOneLength(int oneLength) {
            this.oneLength = oneLength;
        }

        public String getModelNo() {
            return modelNo;
        }

        public void setModelNo(String modelNo) {
            this.modelNo = modelNo;
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public int getModel() {
            return model;
        }

        public void setModel(int model) {
            this.model = model;
        }


        /**
         * fitBitmap reduces the print width to 70 percent when this is 4 or 8.
         */
        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getPaperSize() {
            return paperSize;
        }

        public void setPaperSize(int paperSize) {
            this.paperSize = paperSize;
        }

        public boolean isCanChangeMTU() {
            return canChangeMTU;
        }

        public void setCanChangeMTU(boolean canChangeMTU) {
            this.canChangeMTU = canChangeMTU;
        }

    }
}
