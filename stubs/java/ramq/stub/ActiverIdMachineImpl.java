/*
 * Stand-in du service ActiverIdMachine de la RAMQ : la machine qui donne son ID et son mot de passe
 * reçoit un nouveau mot de passe, valide une fois l'activation confirmée.
 */
package ramq.stub;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

import org.tempuri.OPY1_ActivIdMachin_ws.ActivIdMachin_ws.ActiverIdMachineSoap;

public class ActiverIdMachineImpl implements ActiverIdMachineSoap {

	public void activerIDMachine(StringHolder codeErreur, String noAgence, String strIDMachine,
			String strAncienMotDePasseMachine, StringHolder strMotDePasseMachine) throws RemoteException {
		synchronized (ServeurRamq.machines) {
			String[] machine = valide(noAgence, strIDMachine, strAncienMotDePasseMachine);
			if (machine == null) {
				codeErreur.value = ServeurRamq.erreurs("", "ACT01", "ID machine " + strIDMachine + " ou mot de passe refusé pour l'agence " + noAgence + ".");
				strMotDePasseMachine.value = "";
				return;
			}
			machine[2] = ServeurRamq.motDePasse();
			strMotDePasseMachine.value = machine[2];
		}
		codeErreur.value = "";
	}

	public void confirmerActivationIdMachine(StringHolder codeErreur, String noAgence, String strIDMachine,
			String strAncienMotDePasseMachine, String strMotDePasseMachine) throws RemoteException {
		synchronized (ServeurRamq.machines) {
			String[] machine = valide(noAgence, strIDMachine, strAncienMotDePasseMachine);
			if (machine == null || machine[2] == null || !machine[2].equals(strMotDePasseMachine)) {
				codeErreur.value = ServeurRamq.erreurs("", "ACT02", "Activation de l'ID machine " + strIDMachine + " inconnue.");
				return;
			}
			machine[1] = machine[2];
			machine[2] = null;
		}
		codeErreur.value = "";
	}

	private static String[] valide(String noAgence, String strIDMachine, String motDePasse) {
		String[] machine = ServeurRamq.machines.get(strIDMachine);
		return machine != null && machine[0].equals(noAgence) && machine[1] != null && machine[1].equals(motDePasse) ? machine : null;
	}
}
