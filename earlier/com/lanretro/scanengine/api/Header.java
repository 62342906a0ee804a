/*
 * Builds ICAP request text. getHeader appends, in order: the request line naming a scan service,
 * the connection and host lines, an optional client-IP line, an optional insight line built from
 * InsightOptions, the file-mode lines, and the Encapsulated section. getOptionsHeader builds a
 * shorter OPTIONS request from an open socket. Two switches, read from system properties once when
 * the class loads, change the service path and add an Allow line.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.net.Socket;

class Header
{
	public static String fileMode = "FILEMOD";
	public static String respMode = "RESPMOD";
	static boolean use_avscan = false;
	static boolean allow_204 = false;
	
	
	static {
		String useAvscanVal = System.getProperty("com.lanretro.sse.use_avscan");
		if (useAvscanVal != null && useAvscanVal.equalsIgnoreCase("true")) {
			use_avscan = true;
		}	
		
		String allow204Val = System.getProperty("com.lanretro.sse.allow_204");
		if (allow204Val != null && allow204Val.equalsIgnoreCase("true")) {
			allow_204 = true;
		}	
	}
	
    static byte[] getHeader(String fileName, File file, String serverIP, int port, Policy policy, String opt, String xClientIP, boolean isExtendedThrForResponse, boolean disabledinsight, InsightOptions options)throws ScanException
    {
        StringBuilder header = new StringBuilder();
        
        if (policy == Policy.DEFAULT) {
        	if (use_avscan) {
        		header.append(opt + " icap://" + serverIP + ":" + port +"/AVSCAN" + " ICAP/1.0\r\n");
        	} else {
        	    if (isExtendedThrForResponse) {
        		    header.append(opt + " icap://" + serverIP + ":" + port +"/SYMCScanRespEx-AV" + " ICAP/1.0\r\n");        	    
        	    } else {
                    header.append(opt + " icap://" + serverIP + ":" + port +"/SYMCScanResp-AV" + " ICAP/1.0\r\n");        	        
        	    }
        	}
        } else {
        	if (use_avscan) {
        		header.append(opt + " icap://" + serverIP + ":" + port +"/AVSCAN?action="+ policy + " ICAP/1.0\r\n");
        	} else {
        	    if (isExtendedThrForResponse) {
        	        header.append(opt + " icap://" + serverIP + ":" + port +"/SYMCScanRespEx-AV?action="+ policy + " ICAP/1.0\r\n");        	        
        	    } else {
        	        header.append(opt + " icap://" + serverIP + ":" + port +"/SYMCScanResp-AV?action="+ policy + " ICAP/1.0\r\n");        	        
        	    }
        	}
        }
    
        if(opt.equals(Header.respMode))
        {
            header.append("Connection: keep-alive\r\n");
        }
        if (allow_204) {
            header.append("Allow: 204\r\n");
        }
        header.append("Host: " + serverIP + ":" + port + "\r\n");
        
        if(xClientIP != null)
        	header.append("X-Client-IP: " + xClientIP + "\r\n");
        
        // The disable marker takes precedence over any options. With neither set, no insight line
        // is written at all.
        if (disabledinsight){
			header.append("X-Insight-Input-Info: DisableInsightCall=1\r\n");
		}
        
		else if(options!=null){
			// flag counts the fields already appended, so a comma goes only between fields, and
			// each field starts with a tab. Each check repeats the rule of the matching
			// InsightOptions setter. With level 2 and a valid MD5, the line is
			// "X-Insight-Input-Info:\tInsightAggressionLevel=2,\tMD5FileHash=<hash>".
			int flag=0;
			String insightInfo="X-Insight-Input-Info:";
			
			if (options.isAggressionlevelset()){
				int insightAggressionLevel=options.getInsightAggressionLevel();
				if (insightAggressionLevel>0 && insightAggressionLevel<4){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tInsightAggressionLevel=" + insightAggressionLevel;
					flag++;
				}
			}
			
			if (options.isSha256set()){
				String fileHash=options.getFileSHA256Hash();
				if (fileHash!=null && fileHash.length()==64){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tSHA256FileHash=" + fileHash;
					flag++;
				}
			}
			
			if (options.isMd5hashset()){
				String fileHash=options.getFileMD5Hash();
				if (fileHash!=null && fileHash.length()==32){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tMD5FileHash=" + fileHash;
					flag++;
				}
			}
			
			if (options.isSrouceipset()){
				String sIP=options.getSourceIP();
				if (sIP!=null && sIP.length()>7 &&sIP.length()<39){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tSourceIP=" + sIP;
					flag++;
				}
			}
			
			if (options.isSourceurlset()){
				String sUrl=options.getSourceURL();
				if (sUrl!=null && (sUrl.startsWith("http://") || sUrl.startsWith("https://") || sUrl.startsWith("ftp://") || sUrl.startsWith("ftp.")||sUrl.startsWith("www."))){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tSourceURL=" + sUrl;
					flag++;
				}
			}
			
			if (options.isReportinsightinfoset()){
				int reportInsightInfo=options.getReportInsightInfo();
				if (reportInsightInfo==0||reportInsightInfo==1){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tReportInsightInfo=" + reportInsightInfo;
					flag++;
				}
			}
			
			if (options.isDigitallysignedset()){
				int isDigitalSigned=options.getFileDigitallySigned();
				if (isDigitalSigned==0||isDigitalSigned==1){
					if (flag!=0) insightInfo+=",";
					insightInfo+="\tIsDigitallySigned=" + isDigitalSigned;
					flag++;
				}
			}
			// If no field passed its check, the line is dropped instead of being sent with only
			// its name.
			if (!insightInfo.equals("X-Insight-Input-Info:")){
				insightInfo+="\r\n";
				header.append(insightInfo);
			}
		}
		
        if(opt.equals(Header.fileMode))
        {
            header.append("X-Filepath: " + fileName + "\r\n");
        }
        
        if(opt.equals(Header.fileMode))
        {
        	header.append("Connection: close\r\n");
        }
        
        String fName = null;

        // Without a File, the embedded GET uses index.html as its path.
        if (file == null)
        {
            fName = "index.html";
        }
        else
        {
            fName = file.getName();
        }

        // For OPTIONS no Encapsulated line or closing blank line is added here.
        if (!opt.equals("OPTIONS"))
        {
            // In modes other than file mode, an HTTP GET and a 200 response header are embedded,
            // and the Encapsulated offsets are their lengths. With name a.txt and serverIP h, the
            // request is 21+9+2 = 32 characters and the response is 19, giving res-hdr=32 and
            // res-body=51. The lengths count chars, so they equal the byte counts only when every
            // char encodes to one byte.
            if (!opt.equals(Header.fileMode))
            {
                String fileHeader = "";
                String httpMethod = "GET /"+ fName + " HTTP/1.1\r\n";
                fileHeader += httpMethod;
                fileHeader += "Host: " + serverIP + "\r\n";
                fileHeader += "\r\n";
                String httpVersion = "HTTP/1.1 200 OK\r\n\r\n";
                int requestLen = fileHeader.length();
                int responseLen = httpVersion.length();
                header.append("Encapsulated: req-hdr=0, res-hdr=" + requestLen + ", res-body=" + (requestLen+responseLen) + "\r\n\r\n");
                header.append(fileHeader);
                header.append(httpVersion);
            }
            else
            {
                // File mode carries no body, so the ICAP message ends after this blank line.
                header.append("Encapsulated: null-body=0" + "\r\n\r\n");
            }
        }
        // getBytes encodes with the platform default charset.
        return header.toString().getBytes();
    }

    
    
    /**
     * Uses the socket's remote address and port for both the request line and the Host line.
     * Connection: close is added only for RESPMOD, and the text always ends with null-body=0 and a
     * blank line.
     */
    static String getOptionsHeader(String opt, Socket socket, boolean isExtendedThrForResponse) 
    {
        String optionsHeader = "";

        if(isExtendedThrForResponse)
        {
            optionsHeader = "OPTIONS icap://" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "/SYMCScanRespEx-AV" + " ICAP/1.0\r\n";
        }
        else
        {
            optionsHeader = "OPTIONS icap://" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "/SYMCScanResp-AV" + " ICAP/1.0\r\n";
        }
        
        optionsHeader += "Host: " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "\r\n";
        
        if(opt.equals(Header.respMode))
        {
        	optionsHeader += "Connection: close\r\n";
        }
        
        optionsHeader += "Encapsulated: null-body=0"+("\r\n\r\n");

        return optionsHeader;
    }
}
