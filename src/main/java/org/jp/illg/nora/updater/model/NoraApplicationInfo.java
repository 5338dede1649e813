/*
 * Holds one application's file, its file name and which Nora application it is.
 */
package org.jp.illg.nora.updater.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class NoraApplicationInfo {
    private File applicationFile;
    private String applicationFileName;
    private NoraApplicationType applicationType;
}
