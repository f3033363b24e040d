package com.adventnet.zoho.search.fileparser.object;

/**
 * Carries image processing options for file parsing: OCR and its languages, object detection,
 * image detection and whether detected objects are written to a file.
 */
public class ImageProcessingConfig {
    private boolean doOCR;
    private boolean doObjectDetection;
    private String ocrLanguages;
    private boolean detectImages;
    private boolean writeObjInFile;

    public void setDoOCR(boolean doOCR, String ocrLanguages) {
        this.doOCR = doOCR;
        this.ocrLanguages = ocrLanguages;
    }

    public void setDoObjectDetection(boolean doObjectDetection) {
        this.doObjectDetection = doObjectDetection;
    }

    public boolean isWriteObjInFile() {
        return writeObjInFile;
    }

    public void setWriteObjInFile(boolean writeObjInFile) {
        this.writeObjInFile = writeObjInFile;
    }

    public boolean isDoDetectImages() {
        return detectImages;
    }

    public void setDetectImages(boolean detectImages) {
        this.detectImages = detectImages;
    }

    public boolean isDoOCR() {
        return doOCR;
    }

    public boolean isDoObjectDetection() {
        return doObjectDetection;
    }

    public String getOcrLanguages() {
        return ocrLanguages;
    }
}
