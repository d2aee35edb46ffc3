/*
 * Declares a job's two steps, Create from source and destination paths then Execute, plus status
 * getters.
 */
package com.obvozo.prorestransfer;

public interface JobStrategy {

    public void Create(final String sourcePath, final String destinationPath);
    public void Execute();
    
    public long getSize();
    public Boolean hasMovies();
    public long getBytesWritten();
    public String getSourceFilename();
}
