/*
 * Adds queue lengths to the fixed attributes that the base performance monitor reports. Three
 * sync-state queue sizes are read from static counters on HsqlSyncJoin, and one entry is added per
 * audit log service. The base map is extended in place and returned.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.infrastructure.PerformanceMonitor;
import com.nortetix.sync.HsqlSyncJoin;

import java.io.File;
import java.util.Map;

/**
 * Performance monitor that adds sync and audit log queue lengths
 * to the fixed attributes.
 * 
 *
 */
public class MirrorSyncPerformanceMonitor extends PerformanceMonitor {


    
    
	@Override
	protected Map<String, Object> getExtraFixedAttributes() {
		Map<String, Object> result = super.getExtraFixedAttributes();
		result.put("Queue length for getSyncStateForNodeId", HsqlSyncJoin.getSyncStateForNodeIdQueueSize.get());
		result.put("Queue length for sync state write operations", HsqlSyncJoin.setAllSyncDataQueueSize.get());
		result.put("Queue length for setInsertOrder", HsqlSyncJoin.setInsertOrderQueueSize.get());
		for (Map.Entry<File, AuditLogService> logService : AuditLogService.getServicesByDir().entrySet()) {
		    final File auditLogFile = logService.getKey();
		    final AuditLogService service = logService.getValue();
		    // Each key uses only the audit log file's own name, not its full path, so two services
		    // whose files share a name would write to the same entry.
		    result.put("Audit log queue length for " + auditLogFile.getName(), service.getQueueLength());
		}
		return result;
	}
	
}
