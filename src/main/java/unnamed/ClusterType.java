package unnamed;

/**
 * Cluster software kinds; DX_SPIDER changes how the status line shows the spot command.
 */
public enum ClusterType {
	AK1A,
	AR_CLUSTER,
	AWZNODE,
	CC_CLUSTER,
	CLX,
	DX_SPIDER,
	DXNET,
	WINCLUSTER;
}
