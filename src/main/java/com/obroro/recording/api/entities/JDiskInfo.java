package com.obroro.recording.api.entities;

import com.obroro.recording.api.services.util.JPercentageUtil;

/**
 * Tamanhos de um disco em bytes: usado, livre, total e usado pelas gravações.
 */
public class JDiskInfo {

    private long usedSpace;

    private long freeSpace;

    private long totalSpace;

    private long usedRecording;

    private boolean external;

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getUsedRecording() {
        return usedRecording;
    }

    public void setUsedRecording(long usedRecording) {
        this.usedRecording = usedRecording;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * Parcela usada do total, em porcentagem.
     */
    public double getPercentageUsed() {
        return JPercentageUtil.getPercentage(totalSpace, usedSpace);
    }

    /**
     * Espaço usado pelo sistema: o usado menos o usado pelas gravações.
     */
    public long getUsedSpaceDiff() {
        return usedSpace - usedRecording;
    }

    @Override
    public String toString() {
        return "JDiskInfo{" +
                "usedSpace=" + usedSpace +
                ", freeSpace=" + freeSpace +
                ", totalSpace=" + totalSpace +
                ", usedRecording=" + usedRecording +
                ", external=" + external +
                '}';
    }
}
