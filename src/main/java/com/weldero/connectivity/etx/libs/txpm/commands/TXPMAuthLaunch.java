/*
 * Builds an authentication request for a node and interprets its reply. writeTXPMBytes collects
 * the positional parameters into a map: core, user name, password, method, client IP and an
 * optional prompt. It adds "auth" flags from the node's configuration and then from the core
 * settings, serialises the map as JSON and sends it as one binary field under command code 20.
 * createReply maps the status to a reply. An AUTH_CONTINUE status stores its reply data as the
 * cookie that getAuthCookie returns, so that value only means something after such a reply has
 * been handled.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMAuthReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TXPMAuthLaunch extends TXPMQuery implements TXPMConstants
{
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Starts as an empty string and changes only when createReply sees AUTH_CONTINUE.
     */
    private String authCookie = "";

    public TXPMAuthLaunch(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }

    public EtxCore getCore()
    {
        return (EtxCore)getParam(0);
    }

    public String getUserName()
    {
        return getStrParam(1);
    }

    public String getPassword()
    {
        return getStrParam(2);
    }

    public String getAuthType()
    {
        return getStrParam(3);
    }

    public String getRemoteIP()
    {
        return getStrParam(4);
    }

    public String getPrompt()
    {
        return getStrParam(5);
    }

    @Override
    public String getAuthCookie()
    {
        return authCookie;
    }
    
    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        String prompt = getPrompt();
        // When parameter 5 is null the prompt key is left out entirely rather than sent with a
        // null value.
        if (prompt != null)
        {
            params.put("PAMPasswordPrompt", prompt);
        }
        params.put("AuthenticationMethod", getAuthType());
        params.put("UserName", getUserName());
        params.put("Password", getPassword());
        params.put("ClientOriginalIP", getRemoteIP());
                
        EtxCore core = getCore();
        NodeConfig nodeConfig = core.getCoreNodesApi().getNodeConfig(getNode().getId());
        String prefix = nodeConfig.getKeyPrefix("auth.");
        // Strips the prefix from each matching flag name; for example, were the prefix "auth.", a
        // node flag "auth.Timeout" would be sent as "Timeout". A stripped name equal to a fixed
        // key such as "UserName" replaces that value.
        for (Map.Entry<String,String> entry : nodeConfig.getUndocFlags().entrySet())
        {
            if (entry.getKey().startsWith(prefix))
            {
                params.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        CoreSettings settings = core.getSettings();
        // Runs after the node loop, so a core setting with the same stripped name overrides the
        // node's value; names beginning with "auth.LDAP" are never taken from core settings.
        for (Map.Entry<String,String> entry : settings.getUndocFlags().entrySet())
        {
            if (entry.getKey().startsWith(prefix) && !entry.getKey().startsWith("auth.LDAP"))
            {
                params.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
                
        String json = mapper.writeValueAsString(params);
        byte[] nativeAuth = json.getBytes();
        
        // The payload length is the encoded size of the JSON bytes, matching the single
        // writePBinary that follows.
        os.writeHeader(getRequestId(), (byte)20, lenPBinary(nativeAuth));
        os.writePBinary(nativeAuth);
    }

    @Override
    public TXPMReply createReply(int status, int requestId, byte[] additionalData)
    {
        ReplyCode replyCode = ReplyCode.fromOrdinal(status);

        switch(replyCode)
        {
            case SUCCESS:
            case AUTH_FAILED:
            case AUTH_LAUNCH_FAILED:
            case AUTH_CONN_FAILED:
            case AUTH_NOT_FOUND:
                return new TXPMAuthReply(status, getRequestId(), requestId, additionalData);
                
            // The reply's data becomes the cookie, and the caller receives getToPropagate()
            // instead of the reply itself.
            case AUTH_CONTINUE:
                TXPMAuthReply ret = new TXPMAuthReply(status, getRequestId(), requestId, additionalData);
                this.authCookie = ret.getReplyData();
                return ret.getToPropagate();
                
            // Any other status falls back to the generic reply handling of the base query.
            default:
                return super.createReply(status, requestId, additionalData);
        }
    }

    @Override
    public String toString()
    {
        // Always labels the request as Authenticate, whatever command type was passed to the
        // constructor, and shows "-no-node-" when no node is set.
        return QueryType.Authenticate+"@"+(getNode() != null ? getNode().getNameAndPort() : "-no-node-")+" "+getRequestId()+" ["+getUserName()+"]";
    }
}
