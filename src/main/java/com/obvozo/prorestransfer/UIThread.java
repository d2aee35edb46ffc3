package com.obvozo.prorestransfer;

/**
 * Arguments are parsed when the object is constructed. run() only checks dependencies and shows
 * the window.
 */
class UIThread implements Runnable
{
    UIThread(String[] args)
    {
        String srcFolder       = "";
        String dstFolder       = "";
        boolean flattenFolderStructure = false;

        if (0 < args.length)
        {
            for (int i = 0; args.length > i; ++i)
            {
                // "--src-folder": specifies the source folder
                if (true == args[i].contentEquals("--src-folder"))
                {
                    // A flag given as the last argument, with no value after it, is ignored and
                    // the folder stays empty.
                    if (args.length > (i + 1)) srcFolder = args[++i];
                }
                // "--dst-folder": specifies the destination folder
                else if (true == args[i].contentEquals("--dst-folder"))
                {
                    if (args.length > (i + 1)) dstFolder = args[++i];
                }
                else if (true == args[i].contentEquals("--flatten"))
                {
                    flattenFolderStructure = true;
                }
                else // produce warning message for unsupported argument
                {
                    System.out.println("unsupported argument '" + args[i] + "'");
                }
            }
        }

        boolean invokedFromCommandLine = false;

        // command line arguments are considered valid and complete if both the source and destination folder parameters exist
        if ((null != srcFolder && 0 < srcFolder.length()) && (null != dstFolder && 0 < dstFolder.length()))
            invokedFromCommandLine = true;

        proResTransferUI = new ProResTransferUI(invokedFromCommandLine);

        if (true == invokedFromCommandLine)
            proResTransferUI.setCommandLineParameters(srcFolder, dstFolder, flattenFolderStructure);
    }

    public void run()
    {
        // An exception that nothing else catches shows its error dialog over the window.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(proResTransferUI));
        // Exits with status -1 when dependencies are missing, without showing the window.
        if (true == proResTransferUI.CheckDependencies()) proResTransferUI.setVisible(true);
        else System.exit(-1);
    }

    // the data
    // the UI instance
    private ProResTransferUI proResTransferUI;
}
